/*
 * Holds one face's UV start and UV size from the cube's uv map, each read through a clamped index
 * like the other element getters.
 */
package com.peldalio.modelengine.generator.bedrock.component.element;

public class BedrockFace {
    private Float[] uv = null;
    private Float[] uv_size = null;

    public Float getUV(int index) {
        if(uv.length == 0) return null;
        index = Math.max(0, Math.min(uv.length - 1, index));
        return uv[index];
    }

    public Float getUVSize(int index) {
        if(uv_size.length == 0) return null;
        index = Math.max(0, Math.min(uv_size.length - 1, index));
        return uv_size[index];
    }
}
