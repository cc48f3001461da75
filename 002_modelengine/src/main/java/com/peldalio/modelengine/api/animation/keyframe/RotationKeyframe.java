/*
 * Keyframe whose value is a Bukkit EulerAngle; the one-argument constructor passes only the angle
 * to AbstractKeyframe, without a KeyframeType.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import org.bukkit.util.EulerAngle;

public class RotationKeyframe extends AbstractKeyframe<EulerAngle> {

    public RotationKeyframe(EulerAngle angle) {
        super(angle);
    }

    public RotationKeyframe(EulerAngle angle, KeyframeType type) {
        super(angle, type);
    }
}
