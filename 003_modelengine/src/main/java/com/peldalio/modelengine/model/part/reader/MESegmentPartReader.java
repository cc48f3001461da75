/*
 * Builds chain segment parts. configureBone strips a case-insensitive "seg_" prefix and sets the
 * segment option, so "seg_tail1" becomes "tail1". createPart returns an MESegmentEntity only for a
 * bone carrying that option and null for any other.
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MESegmentEntity;

public class MESegmentPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        if (id.toLowerCase().startsWith("seg_")) {
            id = id.substring(4);
            bone.setOption("segment", true);
        }
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        if (!bone.getOption("segment"))
            return null;
        return new MESegmentEntity(bone);
    }
}
