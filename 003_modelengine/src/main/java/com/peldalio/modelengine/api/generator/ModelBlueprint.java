/*
 * Model blueprint giving bounding box size, eye height, item model ids, the bone tree and
 * animations, each looked up by id; the static getBlueprint delegates to ModelEngineAPI.api.
 */
package com.peldalio.modelengine.api.generator;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.Animation;
import com.peldalio.modelengine.api.generator.blueprint.Bone;

import java.util.Map;

public interface ModelBlueprint {

    static ModelBlueprint getBlueprint(String id) {
        return ModelEngineAPI.api.getModelBlueprint(id);
    }

    float getBoundingBoxWidth();
    float getBoundingBoxHeight();
    float getEyeHeight();

    Map<String, Integer> getItemMap();
    int getItemModelId(String id);

    Map<String, ? extends Bone> getBoneMap();
    Bone getBone(String id);

    Map<String, ? extends Animation> getAnimationMap();
    Animation getAnimation(String id);
}
