/*
 * Target-less skill mechanic that rotates the casting entity's VFX by an angle taken from the
 * config line. The angle is a placeholder string resolved on each cast, so its value can differ
 * between casts. It is parsed as degrees, turned into a radian EulerAngle and passed to rotate
 * together with the newOrigin flag.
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

import org.bukkit.entity.Entity;
import org.bukkit.util.EulerAngle;

public class MechanicVFXRotate extends SkillMechanic implements INoTargetSkill {
    private final PlaceholderString angle;
    private final boolean newOrigin;

    public MechanicVFXRotate(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        // Stays null when no angle key is given, which makes cast rotate by a zero angle.
        angle = mlc.getPlaceholderString(new String[] { "angle", "a" }, null);
        newOrigin = mlc.getBoolean(new String[] { "neworigin", "origin", "o" }, false);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity bukkitTarget = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(bukkitTarget.getUniqueId());
        if (vfx != null) {
            if (angle != null) {
                // The angle must be three comma-separated numbers in degrees, in x,y,z order; for
                // example "90,0,45" becomes (π/2, 0, π/4) radians.
                String[] split = angle.get(data).split(",");
                double x = Math.toRadians(Double.parseDouble(split[0]));
                double y = Math.toRadians(Double.parseDouble(split[1]));
                double z = Math.toRadians(Double.parseDouble(split[2]));
                vfx.rotate(new EulerAngle(x, y, z), newOrigin);
            } else
                vfx.rotate(EulerAngle.ZERO, newOrigin);
        }
        return true;
    }
}
