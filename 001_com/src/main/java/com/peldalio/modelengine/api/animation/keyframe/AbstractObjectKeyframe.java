/*
 * Keyframe holding one value that is returned unchanged for any property; the one-argument
 * constructor sets the type to LINEAR.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import com.peldalio.modelengine.api.animation.property.IAnimationProperty;

public abstract class AbstractObjectKeyframe<T> extends AbstractKeyframe<T> {

	protected final T value;

	public AbstractObjectKeyframe(T value) {

		this(value, KeyframeType.LINEAR);
	}

	public AbstractObjectKeyframe(T value, KeyframeType type) {

		super(type);
		this.value = value;
	}

	@Override
	public T getValue(IAnimationProperty property) {

		return value;
	}
}
