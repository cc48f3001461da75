/*
 * Mythic entity targeter that looks up the caster's modeled entity and, when that model's mount
 * manager reports it is controlled, returns the driver as the only target.
 */
package com.peldalio.modelengine.mythic.targeters;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.targeters.IEntityTargeter;
import io.lumine.mythic.bukkit.BukkitAdapter;

import java.util.Collection;
import java.util.HashSet;

@SuppressWarnings("unused")
public class TargeterModelDriver implements IEntityTargeter {
    @Override
    public Collection<AbstractEntity> getEntities(SkillMetadata skillMetadata) {
        HashSet<AbstractEntity> targets = new HashSet<>();

        SkillCaster caster = skillMetadata.getCaster();
        // The lookup uses the caster entity's UUID, and a null result means the caster has no
        // model, so the returned set stays empty.
        ModeledEntity model = ModelEngineAPI.getModeledEntity(caster.getEntity().getUniqueId());
        if (model != null && model.getMountManager().isControlled())
            targets.add(BukkitAdapter.adapt(model.getMountManager().getDriver()));

        return targets;
    }
}
