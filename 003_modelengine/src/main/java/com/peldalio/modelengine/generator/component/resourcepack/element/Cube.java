/*
 * One element (cube) of a Java item model: its corners in model space, its rotation and its faces
 * keyed by direction.
 */
package com.peldalio.modelengine.generator.component.resourcepack.element;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cube {

    private String name;
    /**
     * from and to are final arrays that getFrom and getTo hand out as they are, so
     * JavaElement.normalize rewrites the corners in place; setFrom and setTo overwrite the same
     * arrays.
     */
    private final float[] from = new float[3];
    private final float[] to = new float[3];
    /**
     * Stays null until setRotation is called, and normalize then skips the rotation origin for
     * this cube.
     */
    private Rotation rotation;
    /**
     * addFace with a direction that is already present replaces that face, and the map keeps faces
     * in the order they were first added.
     */
    private final Map<String, Face> faces = new LinkedHashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFrom(float x, float y, float z) {
        from[0] = x;
        from[1] = y;
        from[2] = z;
    }

    public void setTo(float x, float y, float z) {
        to[0] = x;
        to[1] = y;
        to[2] = z;
    }

    public float[] getFrom() {
        return from;
    }

    public float[] getTo() {
        return to;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void addFace(String direction, Face face) {
        faces.put(direction, face);
    }
}
