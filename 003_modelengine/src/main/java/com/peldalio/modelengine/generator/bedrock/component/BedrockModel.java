/*
 * Wraps the parsed Bedrock geometry file and exposes only its first geometry entry, handing
 * texture size and bone lookups to it.
 */
package com.peldalio.modelengine.generator.bedrock.component;

import com.google.gson.annotations.SerializedName;
import com.peldalio.modelengine.generator.bedrock.component.element.BedrockBone;
import com.peldalio.modelengine.generator.bedrock.component.element.Geometry;

public class BedrockModel {
    /**
     * Only index 0 of this JSON array is ever read.
     */
    @SerializedName("minecraft:geometry") private Geometry[] geometry = null;

    public Geometry getGeometry() {
        if(geometry == null || geometry.length < 1) return null;
        return geometry[0];
    }

    public int getTextureHeight() {
        if(geometry == null || geometry.length < 1) return 0;
        return geometry[0].getDescription().getTextureHeight();
    }

    public int getTextureWidth() {
        if(geometry == null || geometry.length < 1) return 0;
        return geometry[0].getDescription().getTextureWidth();
    }

    /**
     * Unlike the texture getters, this has no empty check, so callers need getGeometry to be
     * non-null first.
     */
    public int getBoneCount() {
        return geometry[0].getBoneCount();
    }

    public BedrockBone getBones(int index) {
        return geometry[0].getBone(index);
    }
}
