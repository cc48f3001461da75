/*
 * Contract for the animation subsystem: a one-time init, a replaceable interpreter, and a registry
 * of keyframe converters that convertKeyframe consults to turn raw keyframes into concrete types.
 */
package com.peldalio.modelengine.api.animation;

import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.Convertible;

import java.util.List;

public interface AnimationManager {

    void init();
    void setAnimationInterpreter(AnimationInterpreter interpreter);
    void registerKeyframeType(Convertible type);
    List<Convertible> getRegisteredKeyframeTypes();
    AnimationInterpreter getAnimationInterpreter();
    AbstractKeyframe<?> convertKeyframe(AbstractKeyframe<?> keyframe);
    boolean isInit();
}
