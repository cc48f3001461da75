/*
 * Keeps, for one model, a map from model state to animation settings (animation name, lerp-in,
 * lerp-out, speed), seeded with defaults for five states. An entry becomes playable only when
 * build looks its animation up by name in the model's blueprint and wraps it in a SimpleProperty.
 * setProperty can replace any entry at any time, and the concurrent map lets reads and writes come
 * from different threads.
 */
package com.peldalio.modelengine.api.animation.state;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.animation.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.animation.property.SimpleProperty;
import com.peldalio.modelengine.api.model.ActiveModel;
import lombok.Data;
import lombok.Getter;

import java.util.Map;

public class DefaultStateHandler {

    @Getter
    private final ActiveModel model;
    /**
     * A lookup returns null for any state that has no entry, whether it was never seeded below or
     * never set.
     */
    private final Map<ModelState, Property> properties = Maps.newConcurrentMap();

    public DefaultStateHandler(ActiveModel model) {
        this.model = model;

        // Idle, walk and jump blend 0.25 in and 0.25 out, while spawn uses no lerp-in and death no
        // lerp-out; all five default to speed 1.
        properties.put(ModelState.IDLE, new Property(ModelState.IDLE.getString(), 0.25D, 0.25D, 1D));
        properties.put(ModelState.WALK, new Property(ModelState.WALK.getString(), 0.25D, 0.25D, 1D));
        properties.put(ModelState.JUMP, new Property(ModelState.JUMP.getString(), 0.25D, 0.25D, 1D));
        properties.put(ModelState.SPAWN, new Property(ModelState.SPAWN.getString(), 0D, 0.25D, 1D));
        properties.put(ModelState.DEATH, new Property(ModelState.DEATH.getString(), 0.25D, 0D, 1D));
    }

    /**
     * Overwrites whatever is stored for the state, defaults included; the Guava concurrent map
     * throws on a null key or value.
     */
    public void setProperty(ModelState state, Property property) {
        properties.put(state, property);
    }

    public Property getProperty(ModelState state) {
        return properties.get(state);
    }

    @Data
    public static class Property {
        private final String animation;
        private final double lerpIn;
        private final double lerpOut;
        private final double speed;

        /**
         * Returns null when the blueprint has no animation under this name, so callers must check
         * it; each call creates a new SimpleProperty.
         */
        public IAnimationProperty build(ActiveModel model) {
            BlueprintAnimation blueprintAnimation = model.getBlueprint().getAnimations().get(animation);
            if (blueprintAnimation == null)
                return null;

            return new SimpleProperty(model, blueprintAnimation, lerpIn, lerpOut, speed);
        }
    }
}
