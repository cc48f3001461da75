/*
 * Keyframe whose fixed value is a list of particle entries, each pairing an effect string with a
 * locator string.
 */
package com.peldalio.modelengine.api.animation.keyframe.type;

import com.peldalio.modelengine.api.animation.keyframe.AbstractObjectKeyframe;

import java.util.List;

import lombok.Data;

public class ParticleKeyframe extends AbstractObjectKeyframe<List<ParticleKeyframe.Particles>> {

	public ParticleKeyframe(List<Particles> value) {

		super(value);
	}

	@Data
	public static class Particles {

		private final String effect;
		private final String locator;
	}
}
