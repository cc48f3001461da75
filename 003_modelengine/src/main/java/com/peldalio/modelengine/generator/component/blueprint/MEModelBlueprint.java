/*
 * Holds a model's blueprint as read from JSON: bounding box sizes, eye height, item model ids, a
 * tree of bones and named animations, with JSON keys mapped to fields through the Gson names.
 * Lookups by key return 0 or null for an absent key instead of throwing. Bone lookup searches the
 * whole bone tree, not just the roots.
 */
package com.peldalio.modelengine.generator.component.blueprint;

import com.google.gson.annotations.SerializedName;
import com.peldalio.modelengine.api.generator.ModelBlueprint;
import com.peldalio.modelengine.api.generator.blueprint.Animation;
import com.peldalio.modelengine.api.generator.blueprint.Bone;
import com.peldalio.modelengine.generator.component.blueprint.element.BlueprintAnimation;
import com.peldalio.modelengine.generator.component.blueprint.element.BlueprintBone;

import java.util.LinkedHashMap;
import java.util.Map;

public class MEModelBlueprint implements ModelBlueprint {

    /**
     * Width sits at index 0 and height at index 1; the default is a zero-size box.
     */
    @SerializedName("bounding_box")
    private float[] boundingBox = new float[] { 0, 0 };
    /**
     * Each array holds width, height and depth at indexes 0, 1 and 2; a key absent from the map
     * reads as 0 for all three.
     */
    @SerializedName("sub_bounding_box")
    private Map<String, Float[]> subBoundingBox = new LinkedHashMap<>();
    @SerializedName("eye_height")
    private float eyeHeight = 0;
    @SerializedName("item_id")
    private Map<String, Integer> itemId = new LinkedHashMap<>();
    /**
     * Holds only the root bones, in insertion order; nested bones live in each bone's children.
     */
    private Map<String, BlueprintBone> bones = new LinkedHashMap<>();
    private Map<String, BlueprintAnimation> animations = new LinkedHashMap<>();

    @Override
    public float getBoundingBoxWidth() {
        return boundingBox[0];
    }

    @Override
    public float getBoundingBoxHeight() {
        return boundingBox[1];
    }

    @Override
    public float getSubBoundingBoxWidth(String key) {
        return subBoundingBox.containsKey(key) ? subBoundingBox.get(key)[0] : 0;
    }

    @Override
    public float getSubBoundingBoxHeight(String key) {
        return subBoundingBox.containsKey(key) ? subBoundingBox.get(key)[1] : 0;
    }

    @Override
    public float getSubBoundingBoxDepth(String key) {
        return subBoundingBox.containsKey(key) ? subBoundingBox.get(key)[2] : 0;
    }

    @Override
    public float getEyeHeight() {
        return eyeHeight;
    }

    @Override
    public Map<String, Integer> getItemMap() {
        return itemId;
    }

    @Override
    public int getItemModelId(String key) {
        if (itemId.containsKey(key))
            return itemId.get(key);
        return 0;
    }

    @Override
    public Map<String, ? extends Bone> getBoneMap() {
        return bones;
    }

    /**
     * Checks the roots first, then asks each root in insertion order to search its own subtree, so
     * a root wins over a nested bone of the same name; returns null when nothing matches.
     */
    @Override
    public Bone getBone(String key) {
        if (bones.containsKey(key))
            return bones.get(key);

        for (String s : bones.keySet()) {
            Bone bone = bones.get(s).getBone(key);
            if (bone != null)
                return bone;
        }
        return null;
    }

    @Override
    public Map<String, ? extends Animation> getAnimationMap() {
        return this.animations;
    }

    @Override
    public Animation getAnimation(String key) {
        return this.animations.get(key);
    }
}
