/*
 * Declares the controller contract for one ActiveModel's animations: starting them by name or from
 * a prepared AnimationProperty, querying and stopping them, ticking, and reading each ModelBone's
 * resulting position and rotation.
 */
package com.peldalio.modelengine.api.animation;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;

import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public interface AnimationHandler {

    ActiveModel getModel();

    void updateAll();

    void tickEffects();

    void forEachProperty(BiConsumer<String, AnimationProperty> animationPropertyBiConsumer);

    AnimationProperty getAnimation(String animation);
    List<AnimationProperty> getAnimations();

    Vector getFinalPosition(ModelBone bone);
    EulerAngle getFinalRotation(ModelBone bone);

    /**
     * The three doubles come in the same order as AnimationProperty's lerpIn, lerpOut and speed
     * constructor arguments.
     */
    boolean playAnimation(String animation, double lerpIn, double lerpOut, double animationSpeed);
    boolean playAnimation(AnimationProperty property);

    boolean isPlayingAnimation(String animation);
    void stopAnimation(String animation);
    void forceStopAnimation(String animation);
    void forceStopAllAnimations();
}
