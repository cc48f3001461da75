/*
 * Animation settings plus one keyframe timeline per bone, looked up by bone.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import java.util.Map;

public interface Animation {

    boolean isLoop();
    boolean isOverride();
    int getLength();

    Map<String, ? extends Timeline> getAnimationMap();
    Timeline getKeyframes(String bone);
}
