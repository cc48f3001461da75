/*
 * Holds one bone of a Bedrock geometry as read from JSON and gives clamped, null-tolerant access
 * to its pivot, rotation and cubes.
 */
package com.peldalio.modelengine.generator.bedrock.component.element;

public class BedrockBone {
    private final String name = null;
    private final String parent = null;
    private final Float[] pivot = null;
    private final Float[] rotation = null;
    private final BedrockCube[] cubes = null;

    /**
     * Names are lowercased, the same folding Animation.normalize applies to its bone keys.
     */
    public String getName() {
        if(name == null) return null;
        return name.toLowerCase();
    }

    public String getParent() {
        if(parent == null) return null;
        return parent.toLowerCase();
    }

    public Float getPivot(int index) {
        if(pivot == null || pivot.length == 0) return null;
        // Out-of-range indexes clamp to the ends: with three values, index 5 reads index 2 and -1
        // reads index 0.
        index = Math.max(0, Math.min(pivot.length - 1, index));
        return pivot[index];
    }

    public Float getRotation(int index) {
        // A bone without rotation reads as 0 on every axis.
        if(rotation == null) return 0F;
        index = Math.max(0, Math.min(rotation.length - 1, index));
        return rotation[index];
    }

    public BedrockCube getCubes(int index) {
        if(cubes == null) return null;
        index = Math.max(0, Math.min(cubes.length - 1, index));
        return cubes[index];
    }

    public int getCubeCount() {
        if(cubes == null) return 0;
        return cubes.length;
    }
}
