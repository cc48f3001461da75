/*
 * Keyframe whose value is a list of scripts, each a reader name and script text, as returned by
 * BlueprintAnimation.getScripts.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import lombok.Data;

import java.util.List;

public class ScriptKeyframe extends AbstractKeyframe<List<ScriptKeyframe.Script>> {

    public ScriptKeyframe(List<Script> value) {

        super(value);
    }

    @Data
    public static class Script {
        private final String reader;
        private final String script;
    }
}
