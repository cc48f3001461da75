/*
 * Names the three keyframe interpolation kinds: linear, smooth and step.
 */
package com.peldalio.modelengine.api.animation.keyframe;

public enum KeyframeType {
    LINEAR, SMOOTH, STEP
}
