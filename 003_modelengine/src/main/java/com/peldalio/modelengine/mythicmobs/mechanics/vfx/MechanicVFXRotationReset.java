/*
 * Target-less skill mechanic that sets the casting entity's VFX back to zero rotation. It finds
 * the VFX by the caster's unique id and reads no options from its config line.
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
import org.bukkit.util.EulerAngle;

public class MechanicVFXRotationReset extends SkillMechanic implements INoTargetSkill {

    public MechanicVFXRotationReset(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity bukkitTarget = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(bukkitTarget.getUniqueId());
        if (vfx != null)
            vfx.setRotation(EulerAngle.ZERO);
        return true;
    }
}
