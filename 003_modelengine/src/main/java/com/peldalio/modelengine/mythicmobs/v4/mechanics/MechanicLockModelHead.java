/*
 * Sets pitch and yaw head locks on the targeted entity's model from skill options. The options are
 * read at each cast rather than in the constructor, and they default to the entity's current lock
 * state.
 */
package com.peldalio.modelengine.mythicmobs.v4.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;

public class MechanicLockModelHead extends SkillMechanic implements ITargetedEntitySkill {

    public MechanicLockModelHead(CustomMechanic cm, MythicLineConfig mlc) {
        super(cm.getConfigLine(), mlc);
        this.setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata context, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());
        if (modeledEntity == null)
            return false;

        // Because each default is the current value, an omitted option leaves that axis as it is;
        // for example, giving only lockyaw=true locks yaw and keeps pitch unchanged.
        boolean pitch = config.getBoolean(new String[]{"lp", "lpitch", "lockpitch"}, modeledEntity.isPitchLocked());
        boolean yaw = config.getBoolean(new String[]{"ly", "lyaw", "lockyaw"}, modeledEntity.isYawLocked());

        modeledEntity.lockPitch(pitch);
        modeledEntity.lockYaw(yaw);

        return true;
    }
}
