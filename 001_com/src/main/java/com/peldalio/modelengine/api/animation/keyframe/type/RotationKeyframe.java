package com.peldalio.modelengine.api.animation.keyframe.type;

import com.peldalio.modelengine.api.animation.keyframe.Abstract3DKeyframe;
import com.peldalio.modelengine.api.animation.keyframe.IKeyframeData;
import com.peldalio.modelengine.api.animation.keyframe.KeyframeType;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.utils.math.TMath;

import org.bukkit.util.EulerAngle;

/**
 * Keyframe producing an EulerAngle from its three per-axis data values, evaluated against the
 * given property.
 */
public class RotationKeyframe extends Abstract3DKeyframe<EulerAngle> {

	public RotationKeyframe(IKeyframeData x, IKeyframeData y, IKeyframeData z, KeyframeType type) {

		super(x, y, z, type);
	}

	@Override
	public EulerAngle getValue(IAnimationProperty property) {

		// Values go to TMath.makeAngle in x, y, z order with no scaling or sign change here,
		// unlike PositionKeyframe.
		return TMath.makeAngle(x.getValue(property), y.getValue(property), z.getValue(property));
	}
}
