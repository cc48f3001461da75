/*
 * Sets a VFX's rotation back to zero on all three Euler axes. The entity form finds the VFX by the
 * target's UUID, and the no-target form by the UUID derived from the skill metadata. Either form
 * fails with CONDITION_FAILED when no VFX is found or the VFX ticks itself, and the rotation is
 * then left unchanged.
 */
package com.peldalio.modelengine.mythic.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.INoTargetSkill;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;

import java.util.UUID;

import org.bukkit.util.EulerAngle;

public class MechanicVFXResetRotation implements ITargetedEntitySkill, INoTargetSkill {

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(target.getUniqueId());
        if (vfx == null || vfx.isAutoTick()) return SkillResult.CONDITION_FAILED;

        // EulerAngle.ZERO is an angle of 0 radians on each of the x, y and z axes.
        vfx.setRotation(EulerAngle.ZERO);
        return SkillResult.SUCCESS;
    }

    @Override
    public SkillResult cast(SkillMetadata meta) {
        UUID uuid = MythicUtils.getVFXUniqueId(meta);
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(uuid);
        if (vfx == null || vfx.isAutoTick()) return SkillResult.CONDITION_FAILED;

        vfx.setRotation(EulerAngle.ZERO);
        return SkillResult.SUCCESS;
    }
}
