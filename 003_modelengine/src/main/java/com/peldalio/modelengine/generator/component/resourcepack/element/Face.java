/*
 * One face of a Java model element: its UV in the 0-16 texture space, the texture variable it
 * uses ("#0") and, when not zero, the UV rotation in degrees.
 */
package com.peldalio.modelengine.generator.component.resourcepack.element;

public class Face {

    private final float[] uv = new float[4];
    private Integer rotation = null;
    private String texture;

    public void setUV(float u0, float v0, float u1, float v1) {
        uv[0] = u0;
        uv[1] = v0;
        uv[2] = u1;
        uv[3] = v1;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTexture(String texture) {
        this.texture = texture;
    }
}
