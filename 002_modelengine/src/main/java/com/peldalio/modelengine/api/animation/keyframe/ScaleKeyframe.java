/*
 * Keyframe holding a Bukkit Vector, built exactly like PositionKeyframe; only its class tells the
 * two apart.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import org.bukkit.util.Vector;

public class ScaleKeyframe extends AbstractKeyframe<Vector> {

    public ScaleKeyframe(Vector vector) {
        super(vector);
    }

    public ScaleKeyframe(Vector vector, KeyframeType type) {
        super(vector, type);
    }
}
