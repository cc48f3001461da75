/*
 * Disguises a player target as one model. castAtEntity first checks that the target is a player
 * and that the model id names a known blueprint. It then either empties the player's existing
 * modeled entity or creates one, adds a fresh active model, refreshes viewers and hides the player
 * under the model. With viewSelf on, it also shows the model to the player themself.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.model.MEModeledPlayer;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Disguises a player target as a model the way the disguise command does, replacing any models
 * already on the player. The counterpart of MechanicUndisguise.
 */
public class MechanicDisguise extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final boolean viewSelf;

    public MechanicDisguise(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        // Self-view is on by default, as in the command.
        viewSelf = mlc.getBoolean(new String[] {"vs", "viewself", "self"}, true);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);

        // Only players can be disguised; any other target fails.
        if (!(bukkitTarget instanceof Player))
            return false;

        Player player = (Player) bukkitTarget;
        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        // The blueprint check comes before any change, so an unknown id leaves the player's
        // current models in place.
        if (modelId == null || ModelEngineAPI.getModelBlueprint(modelId) == null)
            return false;

        ModeledEntity me = ModelEngineAPI.getModeledEntity(player.getUniqueId());
        // An existing modeled entity is reused: clearModels runs first and then the active model
        // map itself is emptied, so the new model is the only one left.
        if (me != null) {
            me.clearModels();
            me.getAllActiveModel().clear();
        } else me = ModelEngineAPI.createModeledEntity(player);

        me.addActiveModel(ModelEngineAPI.createActiveModel(modelId));
        me.detectPlayers();
        me.setInvisible(true);

        if (viewSelf) {
            // Adding the player as a viewer lets them see their own model.
            me.addPlayerAsync(player);
            if (me instanceof MEModeledPlayer) ((MEModeledPlayer) me).setViewSelf(true);
        }
        return true;
    }
}
