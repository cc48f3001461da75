/*
 * Maps each renderer bone's id to its bone renderer and adds two bulk operations on top of the
 * base lifecycle: glowing on or off, and a colour applied to every renderer.
 */
package com.peldalio.modelengine.api.model.handler;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;

import org.bukkit.Color;

public class RendererHandler extends AbstractSpecialBoneHandler<Renderer, BoneRenderer> {

    public RendererHandler(ActiveModel model) {
        super(model);
    }

    @Override
    public void registerSpecialBone(Renderer bone) {
        bones.put(bone.getBoneId(), bone);
        fakeEntity.put(bone.getBoneId(), bone.getRenderer());
    }

    public void setGlowing(boolean flag) {
        fakeEntity.values().forEach(fakeEntity -> fakeEntity.setGlowing(flag));
    }

    /**
     * Every renderer receives the same colour.
     */
    public void setColor(Color hurtColor) {
        fakeEntity.values().forEach(fakeEntity -> fakeEntity.setColor(hurtColor));
    }

}
