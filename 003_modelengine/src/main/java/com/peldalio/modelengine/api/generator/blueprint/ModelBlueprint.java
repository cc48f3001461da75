/*
 * A model's blueprint as the generator writes it to cache/<model>.model and the model registry
 * reads it back with Gson: hitbox size, eye height, the sizes of sub-hitboxes by part id, the tree
 * of bones (roots here, the rest in each bone's children) and the animations by name. The
 * animations keep their file order, which is the state priority from lowest to highest.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelBlueprint {

    /**
     * Width at index 0 and height at index 1.
     */
    @SerializedName("bounding_box")
    private float[] boundingBox = new float[] { 0, 0 };
    /**
     * Width, height and depth of each sub-hitbox, keyed by part id; an absent key reads as 0.
     */
    @SerializedName("sub_bounding_box")
    private Map<String, float[]> subBoundingBox = new LinkedHashMap<>();
    private static final float[] noSubBoundingBox = new float[3];
    @SerializedName("eye_height")
    private float eyeHeight = 0;
    private Map<String, BlueprintBone> bones = new LinkedHashMap<>();
    private Map<String, BlueprintAnimation> animations = new LinkedHashMap<>();

    public void setBoundingBox(float width, float height) {
        boundingBox = new float[] { width, height };
    }

    public void setSubBoundingBox(String partId, float width, float height, float depth) {
        subBoundingBox.put(partId, new float[] { width, height, depth });
    }

    public void setEyeHeight(float eyeHeight) {
        this.eyeHeight = eyeHeight;
    }

    public void addBone(String partId, BlueprintBone bone) {
        bones.put(partId, bone);
    }

    public void addAnimation(String name, BlueprintAnimation animation) {
        animations.put(name, animation);
    }

    public float getBoundingBoxWidth() {
        return boundingBox[0];
    }

    public float getBoundingBoxHeight() {
        return boundingBox[1];
    }

    public float getSubBoundingBoxWidth(String partId) {
        return subBoundingBox.getOrDefault(partId, noSubBoundingBox)[0];
    }

    public float getSubBoundingBoxHeight(String partId) {
        return subBoundingBox.getOrDefault(partId, noSubBoundingBox)[1];
    }

    public float getSubBoundingBoxDepth(String partId) {
        return subBoundingBox.getOrDefault(partId, noSubBoundingBox)[2];
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    /**
     * The root bones, in file order.
     */
    public Map<String, BlueprintBone> getBones() {
        return bones;
    }

    /**
     * A root wins over a nested bone of the same id; the roots' subtrees are searched in order.
     * Null when no bone has the id.
     */
    public BlueprintBone getBone(String partId) {
        if (bones.containsKey(partId))
            return bones.get(partId);
        for (BlueprintBone root : bones.values()) {
            BlueprintBone bone = root.getBone(partId);
            if (bone != null)
                return bone;
        }
        return null;
    }

    public Map<String, BlueprintAnimation> getAnimations() {
        return animations;
    }

    public BlueprintAnimation getAnimation(String name) {
        return animations.get(name);
    }
}
