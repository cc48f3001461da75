/*
 * On each cast, resolves the color placeholder against the skill metadata and parses it as a
 * base-16 integer. The resulting Color is handed to the VFX entity registered under the caster's
 * UUID. With no color configured, null is passed instead.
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
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.Color;
import org.bukkit.entity.Entity;

/**
 * Tints the caster's VFX entity with a hex RGB color; without a color the tint goes back to white.
 */
public class MechanicVFXTint extends SkillMechanic implements INoTargetSkill {
    private final PlaceholderString color;

    public MechanicVFXTint(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        // A null default marks the reset case. The placeholder is resolved per cast, so the color
        // may differ between casts.
        color = mlc.getPlaceholderString(new String[] {"c", "color"}, null);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(caster.getUniqueId());
        // For example, ff8000 parses to 16744448, giving red 255, green 128 and blue 0. Non-hex
        // text makes parseInt throw, and values above ffffff make fromRGB throw.
        if (vfx != null)
            vfx.setTint(color == null ? null : Color.fromRGB(Integer.parseInt(color.get(data), 16)));
        return true;
    }
}
