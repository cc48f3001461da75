/*
 * Describes one animation: a loop flag, an override flag, a length, and a map from bone id to that
 * bone's AnimationTimeline. normalize rescales every timeline and re-keys the bones in lower case.
 * Timelines added after that call keep their ids and timings as given.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueprintAnimation {

    private boolean loop;
    private boolean override;
    private int length;
    private final Map<String, AnimationTimeline> bones;

    public BlueprintAnimation() {
        loop = false;
        override = false;
        length = 0;
        bones = new ConcurrentHashMap<>();
    }

    public void normalize() {
        Map<String, AnimationTimeline> temp = new ConcurrentHashMap<>();

        for (String boneId : bones.keySet()) {
            AnimationTimeline timeline = bones.get(boneId);
            timeline.normalize();

            // Ids that differ only in case collapse into one entry, and which timeline survives
            // depends on iteration order. After this, getTimeline needs the lower-case id.
            temp.put(boneId.toLowerCase(), timeline);
        }

        bones.clear();
        bones.putAll(temp);
    }

    public void setLoop(boolean flag) {
        loop = flag;
    }

    public void setOverride(boolean flag) {
        override = flag;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Uses the same ×20 scale as AnimationTimeline.normalize but rounds up, so 1.01 gives 20.2 and
     * then 21.
     */
    public void setLength(float length) {
        this.length = (int) Math.ceil(length * 20);
    }

    public void addTimeline(String boneId, AnimationTimeline timeline) {
        bones.put(boneId, timeline);
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isOverride() {
        return override;
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the live map, so changes made through it change this animation.
     */
    public Map<String, AnimationTimeline> getAnimationMap() {
        return bones;
    }

    public AnimationTimeline getTimeline(String boneId) {
        return bones.get(boneId);
    }
}
