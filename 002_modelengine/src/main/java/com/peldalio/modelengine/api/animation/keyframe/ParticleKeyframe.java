/*
 * Keyframe whose value is a list of particle entries; Lombok generates each entry's accessors,
 * equality and constructor over effect and locator.
 */
package com.peldalio.modelengine.api.animation.keyframe;

import lombok.Data;

import java.util.List;

public class ParticleKeyframe extends AbstractKeyframe<List<ParticleKeyframe.Particles>> {

    public ParticleKeyframe(List<Particles> value) {

        super(value);
    }

    @Data
    public static class Particles {
        private final String effect;
        private final String locator;
    }
}
