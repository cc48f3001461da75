/*
 * Tracks a model's item-holder bones and the hand renderer each one exposes, both stored under the
 * bone id, and can turn glowing on or off for all of them at once.
 */
package com.peldalio.modelengine.api.model.handler;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;

public class ItemHolderHandler extends AbstractSpecialBoneHandler<ItemHolder, HandRenderer> {

    public ItemHolderHandler(ActiveModel model) {
        super(model);
    }

    @Override
    public void registerSpecialBone(ItemHolder bone) {
        bones.put(bone.getBoneId(), bone);
        fakeEntity.put(bone.getBoneId(), bone.getHandRenderer());
    }

    public void setGlowing(boolean flag) {
        fakeEntity.values().forEach(fakeEntity -> fakeEntity.setGlowing(flag));
    }
}
