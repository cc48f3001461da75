/*
 * Holds the geometry's texture size; both keys must be present, since a null Integer fails on
 * unboxing.
 */
package com.peldalio.modelengine.generator.bedrock.component.element;

public class Description {
    private Integer texture_width = null;
    private Integer texture_height = null;

    public int getTextureWidth() {
        return texture_width;
    }

    public int getTextureHeight() {
        return texture_height;
    }

}
