package com.peldalio.modelengine.api.animation.keyframes;

/**
 * Converts input keyframes into another type of keyframe.
 */
public interface Convertible {

    /**
     * Checks whether the input keyframe is compatible with this converter.
     * @param abstractKeyframe - Input keyframe.
     * @return true if it can be converted.
     */
    boolean check(AbstractKeyframe<?> abstractKeyframe);

    /**
     * Converts the input keyframe to another type of keyframe.
     * @param abstractKeyframe - Input keyframe.
     * @return The converted keyframe.
     */
    AbstractKeyframe<?> convert(AbstractKeyframe<?> abstractKeyframe);
}
