/*
 * Base for keyframes built from three per-axis IKeyframeData values, which subclasses combine into
 * one result per property.
 */
package com.peldalio.modelengine.api.animation.keyframe;

public abstract class Abstract3DKeyframe<T> extends AbstractKeyframe<T> {

	protected final IKeyframeData x;
	protected final IKeyframeData y;
	protected final IKeyframeData z;

	public Abstract3DKeyframe(IKeyframeData x, IKeyframeData y, IKeyframeData z, KeyframeType type) {

		super(type);
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
