/*
 * Builds sub-hitbox parts from bone ids, sizing each from the model blueprint's sub bounding box
 * for the bone's part id. Unlike the other readers, configureBone keeps the "b_" or "ob_" prefix
 * in the id. The two prefixes cannot overlap, because "ob_" does not start with "b_".
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MESubHitboxEntity;

public class MESubHitboxPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        if (id.toLowerCase().startsWith("b_"))
            bone.setOption("sub_aabb", true);
        else if (id.toLowerCase().startsWith("ob_"))
            bone.setOption("sub_obb", true);
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        // A "b_" bone gets an unrotated box whose depth equals its width, while an "ob_" bone gets
        // an oriented box with its own depth.
        if (bone.getOption("sub_aabb")) {
            ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(model.getModelId());
            return new MESubHitboxEntity(bone, blueprint.getSubBoundingBoxWidth(bone.getPartId()), blueprint.getSubBoundingBoxHeight(bone.getPartId()));
        } else if (bone.getOption("sub_obb")) {
            ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(model.getModelId());
            return new MESubHitboxEntity(bone,
                    blueprint.getSubBoundingBoxWidth(bone.getPartId()),
                    blueprint.getSubBoundingBoxHeight(bone.getPartId()),
                    blueprint.getSubBoundingBoxDepth(bone.getPartId()));
        }
        return null;
    }
}
