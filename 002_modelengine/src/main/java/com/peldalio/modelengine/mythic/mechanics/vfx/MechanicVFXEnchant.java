/*
 * Switches a VFX's enchant flag to the configured value, which defaults to true. The entity form
 * looks up the VFX by the target entity's UUID, while the no-target form uses the UUID derived
 * from the skill metadata. In both forms a missing VFX gives CONDITION_FAILED. Neither form checks
 * whether the VFX ticks itself.
 */
package com.peldalio.modelengine.mythic.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.INoTargetSkill;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;

import java.util.UUID;

public class MechanicVFXEnchant implements ITargetedEntitySkill, INoTargetSkill {
    private final boolean enchant;

    public MechanicVFXEnchant(MythicLineConfig mlc) {
        this.enchant = mlc.getBoolean(new String[] {"e", "en", "enchant"}, true);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(target.getUniqueId());
        if (vfx == null) return SkillResult.CONDITION_FAILED;
        vfx.setEnchant(enchant);

        return SkillResult.SUCCESS;
    }

    @Override
    public SkillResult cast(SkillMetadata meta) {
        // The UUID comes from the metadata here, because there is no target entity to take it
        // from.
        UUID uuid = MythicUtils.getVFXUniqueId(meta);
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(uuid);
        if (vfx == null) return SkillResult.CONDITION_FAILED;
        vfx.setEnchant(enchant);

        return SkillResult.SUCCESS;
    }
}
