/*
 * Leaves ids unchanged and builds an MEPartEntity only for a bone whose item id is not -1. For a
 * bone whose item id is -1, createPart returns null, so that bone gets no part from this reader.
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MEPartEntity;

public class MEPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        if (bone.getItemId() != -1)
            return new MEPartEntity(bone);
        return null;
    }
}
