/*
 * Registers mountable bones, storing each bone and its mount point under the bone id; registering
 * the same id again replaces both entries.
 */
package com.peldalio.modelengine.api.model.handler;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Mountable;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;

public class MountHandler extends AbstractSpecialBoneHandler<Mountable, MountPoint> {

    public MountHandler(ActiveModel model) {
        super(model);
    }

    @Override
    public void registerSpecialBone(Mountable bone) {
        bones.put(bone.getBoneId(), bone);
        fakeEntity.put(bone.getBoneId(), bone.getMountPoint());
    }
}
