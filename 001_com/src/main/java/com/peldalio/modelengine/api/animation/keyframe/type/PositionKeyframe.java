/*
 * Keyframe that evaluates three per-axis values for a property and turns them into a position
 * Vector.
 */
package com.peldalio.modelengine.api.animation.keyframe.type;

import com.peldalio.modelengine.api.animation.keyframe.Abstract3DKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.IKeyframeData;
import com.peldalio.modelengine.api.animation.keyframe.KeyframeType;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;

import org.bukkit.util.Vector;

public class PositionKeyframe extends Abstract3DKeyframe<Vector> {

	public PositionKeyframe(IKeyframeData x, IKeyframeData y, IKeyframeData z, KeyframeType type) {

		super(x, y, z, type);
	}

	@Override
	public Vector getValue(IAnimationProperty property) {

		// Each axis is multiplied by 0.0625 (1/16) and z is also negated, so data (16, 8, 32)
		// gives (1.0, 0.5, -2.0).
		return new Vector(x.getValue(property) * .0625d, y.getValue(property) * .0625d, -z.getValue(property) * .0625d);
	}
}
