/*
 * A skill mechanic that strips the models from a player target and drops the player from the model
 * manager, making the player visible again. It acts only on players. A player with no modeled
 * entity counts as a success with nothing to do.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MechanicUndisguise extends SkillMechanic implements ITargetedEntitySkill {

    public MechanicUndisguise(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);

        if(!(bukkitTarget instanceof Player))
            return false;

        Player player = (Player) bukkitTarget;

        ModeledEntity me = ModelEngineAPI.getModeledEntity(player.getUniqueId());
        if(me == null) {
            return true;
        }

        // The entity is made visible and its models cleared first. Then its record is removed from
        // the manager under the same unique id.
        me.setInvisible(false);
        me.clearModels();

        ModelEngineAPI.api.getModelManager().removeModeledEntity(player.getUniqueId());

        return true;
    }
}
