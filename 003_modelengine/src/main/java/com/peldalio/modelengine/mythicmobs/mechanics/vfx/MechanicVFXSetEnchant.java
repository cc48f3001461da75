/*
 * Sets the enchantment glint of the caster's VFX entity, found through the model manager by the
 * caster's UUID, to a flag read once from the line.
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

/**
 * Turns the enchantment glint of the caster's VFX entity on or off.
 */
public class MechanicVFXSetEnchant extends SkillMechanic implements INoTargetSkill {
    private final boolean enchant;

    public MechanicVFXSetEnchant(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        // Defaults to true, so a bare line turns the glint on and only an explicit false turns it
        // off.
        enchant = mlc.getBoolean(new String[] {"e", "en", "enchant"}, true);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(caster.getUniqueId());
        if (vfx != null)
            vfx.setEnchant(enchant);
        // Returns true even when the caster has no VFX entity and nothing was changed.
        return true;
    }
}
