/*
 * Holds one animation's loop and override flags, its length in seconds and per-bone tracks keyed
 * by bone name. normalize lowercases the bone keys and converts every track's times from seconds
 * to ticks. It should run only once, since a second call would scale the times by 20 again.
 */
package com.peldalio.modelengine.generator.component.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Animation {
    private Boolean loop = false;
    private Boolean override_previous_animation = false;
    private Float animation_length = 0f;
    private Map<String, AnimationBone> bones = new ConcurrentHashMap<>();

    public void normalize() {
        Map<String, AnimationBone> newBones = new ConcurrentHashMap<>();
        // Names that differ only in case collapse to one key, and which bone survives depends on
        // map iteration order.
        bones.keySet().forEach(name -> newBones.put(name.toLowerCase(), bones.get(name)));
        bones = newBones;
        bones.values().forEach(AnimationBone::normalize);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setOverride(boolean override) {
        this.override_previous_animation = override;
    }

    public void setLength(float length) {
        this.animation_length = length;
    }

    public Boolean isOverride() {
        return override_previous_animation;
    }

    public Boolean isLoop() {
        return loop;
    }

    public int getAnimationLength() {
        // Converts seconds to ticks at 20 per second, rounded: 1.27 s gives 25.4, stored as 25.
        return Math.round(animation_length * 20);
    }

    public Map<String, AnimationBone> getBones() {
        return bones;
    }
}
