/*
 * Contract that links a blueprint bone to what is spawned in the world. configureBone returns a
 * string result for a bone id, and createPart builds the PartEntity for one bone of an
 * ActiveModel.
 */
package com.peldalio.modelengine.api.generator;

import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;

public interface PartReader {

    String configureBone(String id, BlueprintBone bone);

    PartEntity createPart(ActiveModel model, BlueprintBone bone);
}
