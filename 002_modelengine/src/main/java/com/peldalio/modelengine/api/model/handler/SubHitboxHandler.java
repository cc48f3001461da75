/*
 * Holds sub-hitbox bones and their hitbox entities, both keyed by bone id.
 */
package com.peldalio.modelengine.api.model.handler;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;

public class SubHitboxHandler extends AbstractSpecialBoneHandler<SubHitbox, SubHitboxEntity> {

    public SubHitboxHandler(ActiveModel model) {
        super(model);
    }

    @Override
    public void registerSpecialBone(SubHitbox bone) {
        bones.put(bone.getBoneId(), bone);
        fakeEntity.put(bone.getBoneId(), bone.getSubHitboxEntity());
    }

    /**
     * Calls removeSelf on each hitbox entity but leaves both maps filled, so the entries stay
     * until unregisterSpecialBone drops them.
     */
    public void destroy() {
        for (SubHitboxEntity hitbox : getFakeEntity().values())
            hitbox.removeSelf();
    }
}
