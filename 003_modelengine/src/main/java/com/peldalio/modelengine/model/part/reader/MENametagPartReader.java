/*
 * Builds nametag parts. configureBone strips a case-insensitive "tag_" prefix and flags the bone,
 * so "TAG_name" becomes "name". createPart builds an MENametagEntity for a flagged bone, adds it
 * to the model's nametag entities and returns it, returning null for any other bone.
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MENametagEntity;

public class MENametagPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        if (id.toLowerCase().startsWith("tag_")) {
            id = id.substring(4);
            bone.setOption("nametag", true);
        }
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        if (bone.getOption("nametag")) {
            MENametagEntity entity = new MENametagEntity(bone);
            model.addNametagEntity(entity);
            return entity;
        }
        return null;
    }
}
