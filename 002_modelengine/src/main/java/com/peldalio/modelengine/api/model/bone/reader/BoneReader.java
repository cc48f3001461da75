/*
 * Extension point for building bones: validateBone says whether this reader handles a
 * BlueprintBone, and generateBone turns it into a ModelBone for an ActiveModel. BoneReaderManager
 * calls them in that order and treats a null result as a decline.
 */
package com.peldalio.modelengine.api.model.bone.reader;

import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;

public interface BoneReader {

    boolean validateBone(BlueprintBone bone);

    ModelBone generateBone(BlueprintBone bone, ActiveModel activeModel);
}
