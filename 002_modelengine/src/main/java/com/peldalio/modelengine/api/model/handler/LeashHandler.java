/*
 * Registers leashable bones, storing each bone and its leash point under the bone id so the base
 * handler's spawn, despawn and update calls reach that point.
 */
package com.peldalio.modelengine.api.model.handler;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Leashable;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;

public class LeashHandler extends AbstractSpecialBoneHandler<Leashable, LeashPoint> {

    public LeashHandler(ActiveModel model) {
        super(model);
    }

    @Override
    public void registerSpecialBone(Leashable bone) {
        bones.put(bone.getBoneId(), bone);
        fakeEntity.put(bone.getBoneId(), bone.getLeashPoint());
    }
}
