/*
 * Contract that turns an animation state into a part's position vector and rotation angle, each
 * computed from a given starting value.
 */
package com.peldalio.modelengine.api.animation;

import com.peldalio.modelengine.api.model.PartEntity;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public interface AnimationInterpreter {

    Vector getFramePosition(PartEntity part, StateProperty state, Vector vector);
    EulerAngle getFrameRotation(PartEntity part, StateProperty state, EulerAngle angle);
}
