/*
 * Skill mechanic that turns the casting entity's VFX to point at a target location. An entity
 * target is converted to its location and handled by castAtLocation, which finds the VFX by the
 * caster's unique id and calls point with the configured yaw flag.
 */
package com.peldalio.modelengine.mythicmobs.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.AbstractLocation;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.ITargetedLocationSkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;

import org.bukkit.entity.Entity;

public class MechanicVFXPoint extends SkillMechanic implements ITargetedEntitySkill, ITargetedLocationSkill {
    private final boolean useYaw;

    public MechanicVFXPoint(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        // Defaults to true, so point receives true unless one of the three keys sets it otherwise.
        useYaw = mlc.getBoolean(new String[] {"useyaw", "yaw", "y"}, true);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        return castAtLocation(data, target.getLocation());
    }

    @Override
    public boolean castAtLocation(SkillMetadata data, AbstractLocation target) {
        Entity bukkitTarget = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(bukkitTarget.getUniqueId());
        // With no VFX for the caster the cast does nothing, but it still returns true.
        if (vfx != null)
            vfx.point(BukkitAdapter.adapt(target), useYaw);
        return true;
    }
}
