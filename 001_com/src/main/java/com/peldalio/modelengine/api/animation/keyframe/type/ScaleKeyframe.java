/*
 * Keyframe that evaluates three per-axis values for a property and returns them as a scale Vector.
 */
package com.peldalio.modelengine.api.animation.keyframe.type;

import com.peldalio.modelengine.api.animation.keyframe.Abstract3DKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.IKeyframeData;
import com.peldalio.modelengine.api.animation.keyframe.KeyframeType;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;

import org.bukkit.util.Vector;

public class ScaleKeyframe extends Abstract3DKeyframe<Vector> {

	public ScaleKeyframe(IKeyframeData x, IKeyframeData y, IKeyframeData z, KeyframeType type) {

		super(x, y, z, type);
	}

	@Override
	public Vector getValue(IAnimationProperty property) {

		// Values pass through as they are, without PositionKeyframe's 1/16 factor or z negation,
		// so data (2, 1, 0.5) gives (2, 1, 0.5).
		return new Vector(x.getValue(property), y.getValue(property), z.getValue(property));
	}
}
