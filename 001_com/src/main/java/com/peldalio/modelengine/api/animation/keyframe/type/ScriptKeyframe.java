/*
 * Keyframe whose fixed value is a list of scripts, each pairing a reader name with script text;
 * BlueprintAnimation.getScripts returns lists of this type.
 */
package com.peldalio.modelengine.api.animation.keyframe.type;

import com.peldalio.modelengine.api.animation.keyframe.AbstractObjectKeyframe;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

public class ScriptKeyframe extends AbstractObjectKeyframe<List<ScriptKeyframe.Script>> {

	public ScriptKeyframe(List<Script> value) {

		super(value);
	}

	@AllArgsConstructor
	@Data
	public static class Script {

		private final String reader;
		private final String script;
	}
}
