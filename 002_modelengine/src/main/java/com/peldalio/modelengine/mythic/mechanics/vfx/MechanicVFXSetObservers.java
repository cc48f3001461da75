/*
 * Changes whether a given player observes the VFX linked to the skill metadata, through that VFX's
 * range manager. Only players are valid targets, and a missing VFX gives CONDITION_FAILED.
 */
package com.peldalio.modelengine.mythic.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;

import java.util.UUID;

import org.bukkit.entity.Player;

public class MechanicVFXSetObservers implements ITargetedEntitySkill {
    private final boolean remove;
    /**
     * Only consulted when remove is false.
     */
    private final boolean force;

    public MechanicVFXSetObservers(MythicLineConfig mlc) {
        this.remove = mlc.getBoolean(new String[] {"r", "remove"}, false);
        this.force = mlc.getBoolean(new String[] {"f", "force"}, false);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        if (!target.isPlayer()) return SkillResult.INVALID_TARGET;

        UUID uuid = MythicUtils.getVFXUniqueId(meta);
        VFX vfx = ModelEngineAPI.getVFXTicker().getVFX(uuid);
        if (vfx == null) return SkillResult.CONDITION_FAILED;

        // Remove takes priority over force, so with both set true the player is only removed. With
        // neither set, the player is passed to updatePlayer.
        if (remove)
            vfx.getRangeManager().removePlayer((Player) target.getBukkitEntity());
        else if (force)
            vfx.getRangeManager().forceSpawn((Player) target.getBukkitEntity());
        else
            vfx.getRangeManager().updatePlayer((Player) target.getBukkitEntity());

        return SkillResult.SUCCESS;
    }

    /**
     * Returning true keeps players in creative mode eligible as targets of this mechanic.
     */
    @Override
    public boolean getTargetsCreatives() {
        return true;
    }
}
