/*
 * Keyframe whose fixed value is a list of sound entries, each holding only an effect string, with
 * Lombok generating the constructor and accessors.
 */
package com.peldalio.modelengine.api.animation.keyframe.type;

import com.peldalio.modelengine.api.animation.keyframe.AbstractObjectKeyframe;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

public class SoundKeyframe extends AbstractObjectKeyframe<List<SoundKeyframe.Sounds>> {

	public SoundKeyframe(List<Sounds> value) {

		super(value);
	}

	@AllArgsConstructor
	@Data
	public static class Sounds {

		private final String effect;
	}
}
