/*
 * Moves the VFX linked to the skill metadata to a target location. Unless told otherwise, it also
 * copies that location's yaw. The entity form only supplies the target's location, so the VFX is
 * still the one taken from the metadata.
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

public class MechanicVFXUpdatePosition implements ITargetedEntitySkill, ITargetedLocationSkill {
    private final boolean noRot;

    public MechanicVFXUpdatePosition(MythicLineConfig mlc) {
        // Defaults to false, so yaw follows the target unless one of these keys is set true. Only
        // yaw is copied, and pitch is never set here.
        this.noRot = mlc.getBoolean(new String[] {"i", "ir", "ignore", "ignorerotation"}, false);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        return castAtLocation(meta, target.getLocation());
    }

    @Override
    public SkillResult castAtLocation(SkillMetadata meta, AbstractLocation target) {
        UUID uuid = MythicUtils.getVFXUniqueId(meta);
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(uuid);
        // An auto-ticking VFX is refused, so neither its position nor its yaw changes.
        if (vfx == null || vfx.isAutoTick()) return SkillResult.CONDITION_FAILED;

        vfx.setPosition(target.toPosition().toVector());
        if (!noRot) vfx.setYaw(target.getYaw());

        return SkillResult.SUCCESS;
    }
}
