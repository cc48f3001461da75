/*
 * Looks up the VFX entity stored under the caster's UUID in the model manager and spawns it for
 * the target, which must be a player. A non-player target returns false. A player target returns
 * true even when the caster has no VFX, and then nothing is spawned.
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

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Shows the caster's VFX entity to a player target.
 */
public class MechanicVFXSpawn extends SkillMechanic implements ITargetedEntitySkill {

    public MechanicVFXSpawn(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        // Only a player can be shown the VFX.
        if (!(bukkitTarget instanceof Player))
            return false;
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        // The VFX belongs to the caster, not the target; the target only decides who sees it.
        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(caster.getUniqueId());
        if (vfx != null)
            vfx.spawn((Player) bukkitTarget);
        return true;
    }
}
