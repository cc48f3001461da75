/*
 * A skill mechanic that shows or hides the custom name tag tied to one bone of the target's model.
 * The bone id and the flag are read once from the skill line. Each cast resolves the bone
 * placeholder, finds the target's modeled entity by unique id and passes both to that entity's
 * nametag handler.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;

public class MechanicSetTagVisible extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString bone;
    private final boolean visible;

    public MechanicSetTagVisible(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        bone = mlc.getPlaceholderString(new String[] {"b", "bone"}, null);
        // Defaults to false, so a line without v or visible hides the tag.
        visible = mlc.getBoolean(new String[] {"v", "visible"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitTarget.getUniqueId());

        String b = bone == null ? null : bone.get(data, target);
        // The cast fails, returning false, when the target has no modeled entity, or when the bone
        // is absent or resolves to an empty string.
        if(modeledEntity != null && b != null && !b.isEmpty()) {
            modeledEntity.getNametagHandler().setCustomNameVisibility(b, visible);
            return true;
        }
        return false;
    }
}
