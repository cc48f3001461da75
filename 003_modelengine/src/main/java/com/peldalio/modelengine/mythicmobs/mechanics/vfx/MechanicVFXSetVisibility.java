/*
 * Reads a visibility flag once from the skill line. On each cast it looks up the VFX entity
 * registered under the caster's UUID. True spawns it for each player from getPlayerInRange, and
 * false calls clear on it. A caster with no VFX entity is left untouched.
 */
package com.peldalio.modelengine.mythicmobs.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.INoTargetSkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Shows or hides the caster's VFX entity for every player in range.
 */
public class MechanicVFXSetVisibility extends SkillMechanic implements INoTargetSkill {
    private final boolean visible;

    public MechanicVFXSetVisibility(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        // The keys v, visible and visibility are accepted, and the default is true, so a bare
        // mechanic line shows the VFX.
        visible = mlc.getBoolean(new String[] {"v", "visible", "visibility"}, true);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(caster.getUniqueId());
        if (vfx != null) {
            if (visible) {
                // Only players returned at cast time are spawned for.
                for (Player player : vfx.getPlayerInRange())
                    vfx.spawn(player);
            } else
                vfx.clear();
        }
        // Reports success even when the caster had no VFX entity.
        return true;
    }
}
