/*
 * Keeps animations by name in insertion order; normalize calls normalize on each stored animation
 * in that order, and getAnimations hands out the map itself.
 */
package com.peldalio.modelengine.generator.component.animation;

import lombok.val;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AnimationList {

    private final Map<String, Animation> animations = new LinkedHashMap<>();

    public void normalize() {
        for (val animation : animations.values())
            animation.normalize();
    }

    public Map<String, Animation> getAnimations() {
        return animations;
    }
}
