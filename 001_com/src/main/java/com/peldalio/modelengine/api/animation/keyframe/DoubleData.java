/*
 * Keyframe data wrapping one constant number, returned for every property; KeyframeReaderRegistry
 * builds it from plain numeric text.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import com.peldalio.modelengine.api.animation.property.IAnimationProperty;

public class DoubleData implements IKeyframeData {

	private final double data;

	@Override
	public double getValue(IAnimationProperty property) {

		return data;
	}

	public DoubleData(double data) {

		this.data = data;
	}
}
