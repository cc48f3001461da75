/*
 * Fallback reader that leaves bone ids unchanged and builds a plain MEBasePartEntity for every
 * bone it is given, with no option check.
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MEBasePartEntity;

public class MEBasePartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        return new MEBasePartEntity(bone);
    }
}
