/*
 * Flags head bones: configureBone strips a case-insensitive "h_" prefix and sets the head option,
 * so "H_skull" becomes "skull". Ids without the prefix pass through unchanged.
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;

public class MEHeadPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        if (id.toLowerCase().startsWith("h_")) {
            id = id.substring(2);
            bone.setOption("head", true);
        }
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        // Head bones only carry the option; no part entity is created for them
        return null;
    }
}
