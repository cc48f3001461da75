/*
 * Builds mount and passenger parts from bone ids. A bone named exactly "mount", in any case, keeps
 * its id and is flagged as the mount. A "p_" prefix is stripped and flags a passenger, so
 * "p_rider" becomes "rider".
 */
package com.peldalio.modelengine.model.part.reader;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MEMountEntity;

public class MEMountPartReader implements PartReader {

    @Override
    public String configureBone(String id, BlueprintBone bone) {
        if (id.equalsIgnoreCase("mount"))
            bone.setOption("mount", true);
        else if (id.toLowerCase().startsWith("p_")) {
            id = id.substring(2);
            bone.setOption("passenger", true);
        }
        return id;
    }

    @Override
    public PartEntity createPart(ActiveModel model, BlueprintBone bone) {
        // Both kinds are MEMountEntity parts; the flag only decides whether the model records the
        // part through setMountEntity or adds it to its passenger entities.
        if (bone.getOption("mount")) {
            MEMountEntity entity = new MEMountEntity(bone);
            model.setMountEntity(entity);
            return entity;
        } else if (bone.getOption("passenger")) {
            MEMountEntity entity = new MEMountEntity(bone);
            model.addPassengerEntity(entity);
            return entity;
        }
        return null;
    }
}
