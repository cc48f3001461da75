/*
 * Holds one animation's loop and override flags, its length and one timeline per bone name;
 * getKeyframes returns null for a bone with no timeline.
 */
package com.peldalio.modelengine.generator.component.blueprint.element;

import com.peldalio.modelengine.api.generator.blueprint.Animation;
import com.peldalio.modelengine.api.generator.blueprint.Timeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlueprintAnimation implements Animation {

    private boolean loop = false;
    private boolean override = false;
    private int length = 0;
    /**
     * Keyed by bone name; as a ConcurrentHashMap it rejects a null key, so getKeyframes(null)
     * throws rather than returning null.
     */
    private Map<String, BlueprintTimeline> bones = new ConcurrentHashMap<>();

    @Override
    public boolean isLoop() {
        return loop;
    }

    @Override
    public boolean isOverride() {
        return override;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public Map<String, ? extends Timeline> getAnimationMap() {
        return bones;
    }

    @Override
    public Timeline getKeyframes(String bone) {
        return bones.get(bone);
    }
}
