/*
 * Keyframe whose value is a list of sound entries, each holding only an effect string through
 * Lombok.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import lombok.Data;

import java.util.List;

public class SoundKeyframe extends AbstractKeyframe<List<SoundKeyframe.Sounds>> {

    public SoundKeyframe(List<Sounds> value) {
        super(value);
    }

    @Data
    public static class Sounds {
        private final String effect;
    }
}
