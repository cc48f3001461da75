/*
 * Plays or stops a named animation state on a target's models, with the choice fixed by the remove
 * option. Both paths resolve the target's modeled entity and the state name on each cast. They
 * then hand the selected models to a per-model helper through MythicUtils.executeOptModelId, which
 * receives the optional model id. Removal stops the state with or without lerp, depending on
 * ignorelerp. Playback passes the lerp times, speed and force flag to the model's animation
 * handler.
 */
package com.peldalio.modelengine.mythic.mechanics.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.AnimationHandler;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.api.skills.placeholders.PlaceholderInt;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

import java.util.Locale;

public class MechanicState implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString state;
    private final boolean remove;

    private final boolean ignoreLerp;
    private final boolean force;
    private final PlaceholderInt lerpIn;
    private final PlaceholderInt lerpOut;
    private final PlaceholderDouble speed;

    public MechanicState(MythicLineConfig config) {
        this.modelId = config.getPlaceholderString(new String[]{"m", "mid", "model", "modelid"}, null);
        this.state = config.getPlaceholderString(new String[]{"s", "state"}, null);
        // remove is read once at construction, so a given skill line either always plays its state
        // or always stops it.
        this.remove = config.getBoolean(new String[]{"r", "remove"}, false);
        // Speed defaults to 1 and, like the lerp values, is resolved again on every cast.
        this.speed = config.getPlaceholderDouble(new String[]{"sp", "speed"}, 1);

        // Lerp values are given in ticks and divided by 20 at playback to get seconds, so lerpin
        // 10 becomes 0.5.
        this.lerpIn = config.getPlaceholderInteger(new String[]{"li", "lerpin"}, 0);
        this.lerpOut = config.getPlaceholderInteger(new String[]{"lo", "lerpout"}, 0);
        // ignorelerp matters only on removal, where true selects forceStopAnimation instead of
        // stopAnimation.
        this.ignoreLerp = config.getBoolean(new String[]{"i", "ignorelerp"}, false);

        // force defaults to true and is passed unchanged as the last argument of playAnimation.
        this.force = config.getBoolean(new String[]{"f", "force"}, true);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
        if (remove) return removeAnimation(data, target);
        return addAnimation(data, target);
    }

    private SkillResult removeAnimation(SkillMetadata data, AbstractEntity target) {
        ModeledEntity model = ModelEngineAPI.getModeledEntity(target.getUniqueId());
        // A missing modeled entity is a failed condition, while a missing state is treated as a
        // config error.
        if (model == null) return SkillResult.CONDITION_FAILED;

        String state = MythicUtils.getOrNull(this.state, data, target);
        if (state == null) return SkillResult.INVALID_CONFIG;

        MythicUtils.executeOptModelId(model, MythicUtils.getOrNull(modelId, data, target), activeModel -> {
            // The same Locale.ENGLISH lowercasing as playback, so a state played as "Walk" is
            // stopped as "walk".
            removeAnimation(activeModel, state.toLowerCase(Locale.ENGLISH));
        });
        // SUCCESS is returned here whatever the callback did, once the entity and state have
        // resolved.
        return SkillResult.SUCCESS;
    }

    private void removeAnimation(ActiveModel model, String state) {
        AnimationHandler handler = model.getAnimationHandler();
        if (ignoreLerp)
            handler.forceStopAnimation(state);
        else
            handler.stopAnimation(state);
    }

    private SkillResult addAnimation(SkillMetadata data, AbstractEntity target) {
        ModeledEntity model = ModelEngineAPI.getModeledEntity(target.getUniqueId());
        if (model == null) return SkillResult.CONDITION_FAILED;

        String state = MythicUtils.getOrNull(this.state, data, target);
        if (state == null) return SkillResult.INVALID_CONFIG;

        MythicUtils.executeOptModelId(model, MythicUtils.getOrNull(modelId, data, target), activeModel -> {
            // Playback and removal both lowercase the name, so "Walk" plays and stops "walk".
            // Locale.ENGLISH keeps the lowercasing independent of the server's default
            // locale, which can map 'I' differently.
            addAnimation(activeModel, state.toLowerCase(Locale.ENGLISH), data, target);
        });
        return SkillResult.SUCCESS;
    }

    private void addAnimation(ActiveModel model, String state, SkillMetadata data, AbstractEntity target) {
        // The literal 20. forces floating division, so for lerpin 5 and lerpout 10 the handler
        // gets 0.25 and 0.5 rather than integer 0 and 0.
        model.getAnimationHandler().playAnimation(state,
                lerpIn.get(data, target) / 20.,
                lerpOut.get(data, target) / 20.,
                speed.get(data, target),
                force);
    }
}
