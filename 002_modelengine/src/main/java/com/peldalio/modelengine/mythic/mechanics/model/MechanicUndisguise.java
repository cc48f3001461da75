/*
 * Reverses a player disguise made of models attached to the player's modeled entity. When no model
 * id is configured or resolved, it tears down the whole modeled entity. When an id is given, it
 * removes only that model, and does the same teardown once no models are left. Teardown makes the
 * player's own body visible again, turns off fake self-invisibility for that player and
 * unregisters the modeled entity under the player's UUID.
 */
package com.peldalio.modelengine.mythic.mechanics.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

import org.bukkit.entity.Player;

public class MechanicUndisguise implements ITargetedEntitySkill {
    /**
     * Resolved on each cast, with a default of null, so leaving out every model key selects full
     * removal.
     */
    private final PlaceholderString modelId;

    public MechanicUndisguise(MythicLineConfig mlc) {
        this.modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null, new String[] {});
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity target) {
        // Only players can be undisguised, and the cast to Player below depends on this check.
        if (!target.isPlayer()) return SkillResult.INVALID_TARGET;

        Player player = (Player) target.getBukkitEntity();
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(player.getUniqueId());
        // A player with no registered modeled entity has nothing to undisguise.
        if (modeledEntity == null) return SkillResult.INVALID_TARGET;

        // Resolved against this cast and target, so placeholders can pick a different model each
        // time.
        String modelId = MythicUtils.getOrNull(this.modelId, meta, target);
        if (modelId == null) {
            modeledEntity.destroy();
            modeledEntity.setBaseEntityVisible(true);
            ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(player, false);
            ModelEngineAPI.removeModeledEntity(player.getUniqueId());
        } else {
            ActiveModel model = modeledEntity.removeModel(modelId);
            // An id that matches no attached model fails without touching visibility.
            if (model == null) return SkillResult.CONDITION_FAILED;

            model.destroy();
            if (modeledEntity.getModels().isEmpty()) {
                modeledEntity.setBaseEntityVisible(true);
                ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(player, false);
                ModelEngineAPI.removeModeledEntity(player.getUniqueId());
            }
        }
        return SkillResult.SUCCESS;
    }
}
