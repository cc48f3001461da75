/*
 * Registers nameable bones by bone id together with each one's nametag point, leaving spawning,
 * despawning and updates of those points to the shared base handler.
 */
package com.peldalio.modelengine.api.model.handler;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Nameable;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;

public class NametagHandler extends AbstractSpecialBoneHandler<Nameable, NametagPoint> {

    public NametagHandler(ActiveModel model) {
        super(model);
    }

    @Override
    public void registerSpecialBone(Nameable bone) {
        bones.put(bone.getBoneId(), bone);
        fakeEntity.put(bone.getBoneId(), bone.getNametagPoint());
    }
}
