/*
 * Marks bones as hands by id prefix and builds the matching hand part. configureBone strips a
 * case-insensitive "ir_" or "il_" prefix, so "IR_sword" becomes "sword" with item_right set true
 * and item_left set false. createPart then builds a Right or Left hand, checking right first, and
 * returns null for a bone with neither flag.
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MEHandEntity;

public class MEHandPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        if (id.toLowerCase().startsWith("ir_")) {
            id = id.substring(3);
            bone.setOption("item_right", true);
            bone.setOption("item_left", false);
        } else if (id.toLowerCase().startsWith("il_")) {
            id = id.substring(3);
            bone.setOption("item_left", true);
            bone.setOption("item_right", false);
        }
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        if (bone.getOption("item_right"))
            return new MEHandEntity.Right(bone);
        else if (bone.getOption("item_left"))
            return new MEHandEntity.Left(bone);
        return null;
    }
}
