/*
 * Sets the rotation of the caster's VFX entity from the target's pitch and yaw. The VFX entity is
 * found through the model manager by the caster's UUID, and a caster without one is left as it is.
 */
package com.peldalio.modelengine.mythicmobs.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.EulerAngle;

/**
 * Gives the caster's VFX entity the target's facing: its pitch and yaw, in the same pose form
 * that pointing without yaw uses.
 */
public class MechanicVFXCopyRotation extends SkillMechanic implements ITargetedEntitySkill {

    public MechanicVFXCopyRotation(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(caster.getUniqueId());
        if (vfx != null) {
            Location facing = BukkitAdapter.adapt(target).getLocation();
            // Degrees are converted to radians and roll is fixed at 0, so a target at pitch 30 and
            // yaw 90 gives an angle of about (0.524, 1.571, 0).
            vfx.setRotation(new EulerAngle(Math.toRadians(facing.getPitch()), Math.toRadians(facing.getYaw()), 0));
        }
        // True is returned whether or not a VFX entity was found.
        return true;
    }
}
