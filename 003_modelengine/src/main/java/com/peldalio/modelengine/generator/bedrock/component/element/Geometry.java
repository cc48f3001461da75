/*
 * Holds one Bedrock geometry's description and bone array and gives clamped access by index; the
 * bones array must be present.
 */
package com.peldalio.modelengine.generator.bedrock.component.element;

public class Geometry {
    private Description description = null;
    private BedrockBone[] bones = null;

    public Description getDescription() {
        return description;
    }

    public BedrockBone getBone(int index) {
        // An empty array gives null; otherwise the index clamps into range.
        if(bones.length == 0) return null;
        index = Math.max(0, Math.min(bones.length - 1, index));
        return bones[index];
    }

    public int getBoneCount() {
        return bones.length;
    }
}
