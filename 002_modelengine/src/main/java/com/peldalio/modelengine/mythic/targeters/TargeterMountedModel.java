/*
 * Mythic entity targeter that finds the model paired with the caster through the mount lookup and
 * returns that model's base entity as the single target. The set is empty when no pair exists or
 * the base does not wrap a Bukkit entity.
 */
package com.peldalio.modelengine.mythic.targeters;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.targeters.IEntityTargeter;
import io.lumine.mythic.bukkit.BukkitAdapter;

import java.util.Collection;
import java.util.HashSet;

import org.bukkit.entity.Entity;

@SuppressWarnings("unused")
public class TargeterMountedModel implements IEntityTargeter {
    @Override
    public Collection<AbstractEntity> getEntities(SkillMetadata skillMetadata) {
        HashSet<AbstractEntity> targets = new HashSet<>();

        SkillCaster caster = skillMetadata.getCaster();
        // getMountPair is keyed by the caster's UUID, and a null result leaves the target set
        // empty.
        ModeledEntity model = ModelEngineAPI.getMountPair(caster.getEntity().getUniqueId());
        if (model != null) {
            BaseEntity<?> base = model.getBase();
            // The pattern match skips bases whose original object is not a Bukkit Entity, so such
            // bases give no target instead of a cast failure.
            if (base.getOriginal() instanceof Entity entity)
                targets.add(BukkitAdapter.adapt(entity));
        }

        return targets;
    }
}
