/*
 * One numeric keyframe component evaluated per animation property; EMPTY always yields 0.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import com.peldalio.modelengine.api.animation.property.IAnimationProperty;

public interface IKeyframeData {

	IKeyframeData EMPTY = property -> 0;

	double getValue(IAnimationProperty property);
}
