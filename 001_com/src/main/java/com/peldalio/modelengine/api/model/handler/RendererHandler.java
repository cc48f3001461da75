/*
 * Handles the renderer bones of a model by storing each bone with its own bone renderer as its
 * fake entity, so glow and color changes reach every renderer at once.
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

    public void setColor(Color color) {
        fakeEntity.values().forEach(fakeEntity -> fakeEntity.setColor(color));
    }

    public void setWhite() {
        // Sets color state 0 and gives each bone its own white color. setHurt does the same with
        // state 1 and the hurt color, so the state records which flash is showing.
        bones.values().forEach(renderer -> {
            renderer.setColorState(0);
            renderer.getRenderer().setColor(renderer.getWhite());
        });
    }

    public void setHurt() {
        bones.values().forEach(renderer -> {
            renderer.setColorState(1);
            renderer.getRenderer().setColor(renderer.getHurt());
        });
    }
}
