/*
 * Adds or removes one animation state on a target's active models. castAtEntity resolves the model
 * id and state name for the target, then either loops over every active model or looks up a single
 * one by id, and hands each model to apply. apply picks removeState or addState from the final
 * remove flag, so one configured line always makes the same kind of change. Lerp times, speed and
 * ignoreLerp are read once at construction and shared by every cast.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

/**
 * Plays an animation state on the target's models, or with remove set, stops it. Without a model
 * id every active model of the target is affected.
 */
public class MechanicModelState extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString state;
    private final boolean remove;
    private final int lerpIn;
    private final int lerpOut;
    private final double speed;
    private final boolean ignoreLerp;

    public MechanicModelState(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        state = mlc.getPlaceholderString(new String[] {"s", "state"}, null);
        remove = mlc.getBoolean(new String[] {"r", "remove"}, false);
        // Lerp times are in ticks, as the citizens trait's state command takes them.
        lerpIn = mlc.getInteger(new String[] {"li", "lerpin"}, 0);
        lerpOut = mlc.getInteger(new String[] {"lo", "lerpout"}, 0);
        // With no options set, an add becomes addState(state, 0, 0, 1).
        speed = mlc.getDouble(new String[] {"sp", "speed"}, 1);
        // Only read when removing: true drops the state at once instead of lerping it out.
        ignoreLerp = mlc.getBoolean(new String[] {"i", "ignorelerp"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());
        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String state = this.state == null ? null : this.state.get(data, target);

        // A missing state fails in both modes. A missing model id does not fail, because it
        // selects every model.
        if (modeledEntity == null || state == null)
            return false;

        if (modelId == null) {
            // For example, s=attack with no model id on an entity with two models calls apply
            // twice. With no models at all the loop does nothing and the cast still returns true.
            for (ActiveModel activeModel : modeledEntity.getAllActiveModel().values())
                apply(activeModel, state);
        } else {
            ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
            if (activeModel == null)
                return false;
            apply(activeModel, state);
        }
        return true;
    }

    /**
     * Called once for each affected model. lerpIn, lerpOut and speed are used only when adding.
     */
    private void apply(ActiveModel activeModel, String state) {
        if (remove)
            activeModel.removeState(state, ignoreLerp);
        else
            activeModel.addState(state, lerpIn, lerpOut, speed);
    }
}
