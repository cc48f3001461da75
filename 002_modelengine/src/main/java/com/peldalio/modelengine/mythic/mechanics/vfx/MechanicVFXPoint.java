/*
 * Turns the VFX linked to the skill metadata toward a target location. The entity form only
 * contributes the target's location. The VFX is still chosen from the metadata, not from the
 * target's UUID.
 */
package com.peldalio.modelengine.mythic.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.ITargetedLocationSkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;

import java.util.UUID;

public class MechanicVFXPoint implements ITargetedEntitySkill, ITargetedLocationSkill {
    private final boolean lockRoll;

    public MechanicVFXPoint(MythicLineConfig mlc) {
        // Read from the over and overwrite keys, defaulting to false, and passed unchanged as the
        // second argument of point.
        this.lockRoll = mlc.getBoolean(new String[] {"ov", "over", "overwrite"}, false);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        return castAtLocation(meta, target.getLocation());
    }

    @Override
    public SkillResult castAtLocation(SkillMetadata meta, AbstractLocation target) {
        UUID uuid = MythicUtils.getVFXUniqueId(meta);
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(uuid);
        // A VFX that ticks itself is refused with CONDITION_FAILED, the same as a missing one, and
        // is not pointed.
        if (vfx == null || vfx.isAutoTick()) return SkillResult.CONDITION_FAILED;

        vfx.point(target.toPosition().toVector(), lockRoll);
        return SkillResult.SUCCESS;
    }
}
