/*
 * Skill mechanic that moves the VFX bound to the casting entity to a target location. An entity
 * target is reduced to its location and passed to castAtLocation, which looks the VFX up by the
 * caster's unique id and repositions it with the configured rotation flag.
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

public class MechanicVFXMove extends SkillMechanic implements ITargetedEntitySkill, ITargetedLocationSkill {
    private final boolean ignoreRotation;

    public MechanicVFXMove(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        // Declares the mechanic not async-safe; each cast changes model state through the model
        // manager.
        setAsyncSafe(false);

        // Any of the four keys sets the flag, which defaults to false and is passed unchanged to
        // setPosition on every cast.
        ignoreRotation = mlc.getBoolean(new String[] {"ignorerotation", "ignore", "ir", "i"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        return castAtLocation(data, target.getLocation());
    }

    @Override
    public boolean castAtLocation(SkillMetadata data, AbstractLocation target) {
        Entity bukkitTarget = BukkitAdapter.adapt(data.getCaster().getEntity());
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(bukkitTarget.getUniqueId());
        // The VFX is found through the caster, not the target; a caster with none makes the cast a
        // no-op that still returns true.
        if (vfx != null)
            vfx.setPosition(BukkitAdapter.adapt(target), ignoreRotation);
        return true;
    }
}
