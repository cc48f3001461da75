/*
 * Runs one update on a VFX that does not tick automatically. The entity form looks up the VFX by
 * the target's UUID, and the no-target form by the UUID derived from the skill metadata.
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

public class MechanicVFXTick implements ITargetedEntitySkill, INoTargetSkill {

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(target.getUniqueId());
        // A VFX flagged as auto-ticking is rejected with CONDITION_FAILED, and update is not
        // called on it.
        if (vfx == null || vfx.isAutoTick()) return SkillResult.CONDITION_FAILED;

        vfx.update();
        return SkillResult.SUCCESS;
    }

    @Override
    public SkillResult cast(SkillMetadata meta) {
        UUID uuid = MythicUtils.getVFXUniqueId(meta);
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(uuid);
        // The same check as the entity form, so both forms refuse a VFX that ticks itself.
        if (vfx == null || vfx.isAutoTick()) return SkillResult.CONDITION_FAILED;

        vfx.update();
        return SkillResult.SUCCESS;
    }
}
