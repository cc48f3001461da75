/*
 * Skill mechanic that sets the head pitch and yaw locks on a target's model from the skill line's
 * options. The target is adapted to a Bukkit entity and looked up by UUID in the model registry,
 * and only entities that already carry a model are changed.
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

import org.bukkit.entity.Entity;

public class MechanicLockModelHead extends SkillMechanic implements ITargetedEntitySkill {

    public MechanicLockModelHead(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        // Marked as not async-safe, so the skill system should not run it off the main thread
        // while it changes model state.
        this.setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitTarget.getUniqueId());

        // A target without a model makes the cast fail, and nothing is changed.
        if(modeledEntity == null)
            return false;

        // Each option falls back to the entity's current lock state, so an omitted option keeps
        // its value. For example, a line with only lp=true locks pitch and leaves yaw as it was.
        boolean lockPitch = this.config.getBoolean(new String[]{"lp", "lpitch", "lockpitch"}, modeledEntity.isPitchLocked());
        boolean lockYaw = this.config.getBoolean(new String[]{"ly", "lyaw", "lockyaw"}, modeledEntity.isYawLocked());

        modeledEntity.lockPitch(lockPitch);
        modeledEntity.lockYaw(lockYaw);

        return true;
    }
}
