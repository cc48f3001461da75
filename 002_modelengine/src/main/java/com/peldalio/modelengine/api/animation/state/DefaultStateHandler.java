/*
 * Maps each model state to an animation name with lerp-in, lerp-out and speed values. The
 * constructor seeds a default for every state. Property.build resolves the name against a
 * blueprint's animations to produce an AnimationProperty, or null when that blueprint has no such
 * animation. The map is concurrent, so setProperty can swap an entry while other threads read it.
 */
package com.peldalio.modelengine.api.animation.state;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.animation.AnimationProperty;
import com.peldalio.modelengine.api.animation.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import lombok.Data;

import java.util.Map;

public class DefaultStateHandler {

    private final ActiveModel model;
    private final Map<ModelState, Property> properties = Maps.newConcurrentMap();

    public DefaultStateHandler(ActiveModel model) {

        this.model = model;
        // Every state blends in and out over 0.25 at speed 1, except that SPAWN has no lerp-in and
        // DEATH has no lerp-out.
        properties.put(ModelState.IDLE, new Property(ModelState.IDLE.getString(), 0.25, 0.25, 1));
        properties.put(ModelState.WALK, new Property(ModelState.WALK.getString(), 0.25, 0.25, 1));
        properties.put(ModelState.JUMP, new Property(ModelState.JUMP.getString(), 0.25, 0.25, 1));
        properties.put(ModelState.SPAWN, new Property(ModelState.SPAWN.getString(), 0, 0.25, 1));
        properties.put(ModelState.DEATH, new Property(ModelState.DEATH.getString(), 0.25, 0, 1));
    }

    public void setProperty(ModelState state, Property property) {

        properties.put(state, property);
    }

    public Property getProperty(ModelState state) {

        // Every constant is seeded above, and a ConcurrentHashMap rejects null values, so any
        // non-null state gets a Property back.
        return properties.get(state);
    }

    public ActiveModel getModel() {

        return model;
    }

    @Data
    public static class Property {
        private final String animation;
        private final double lerpIn;
        private final double lerpOut;
        private final double speed;

        public AnimationProperty build(ModelBlueprint blueprint) {

            // A missing animation name yields null rather than an exception, so callers must
            // handle a null AnimationProperty.
            BlueprintAnimation blueprintAnimation = blueprint.getAnimations().get(animation);
            if (blueprintAnimation == null)
                return null;
            return new AnimationProperty(blueprintAnimation, lerpIn, lerpOut, speed);
        }
    }
}
