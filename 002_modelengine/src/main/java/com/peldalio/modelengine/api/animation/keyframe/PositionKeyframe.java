/*
 * Keyframe whose value is a Bukkit Vector; both constructors pass it, with an optional
 * KeyframeType, to AbstractKeyframe.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import org.bukkit.util.Vector;

public class PositionKeyframe extends AbstractKeyframe<Vector> {

    public PositionKeyframe(Vector vector) {
        super(vector);
    }

    public PositionKeyframe(Vector vector, KeyframeType type) {
        super(vector, type);
    }
}
