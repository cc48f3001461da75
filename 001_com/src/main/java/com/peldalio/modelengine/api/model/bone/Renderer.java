/*
 * Describes a model bone drawn by a bone renderer, with a ghost flag, a numeric color state and
 * white and hurt flash colors.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;

import org.bukkit.Color;

public interface Renderer extends ModelBone {

    BoneRenderer getRenderer();

    boolean isGhost();

    void setColorState(int i);

    int getColorState();

    void setWhite(Color whiteFlash);

    void setHurt(Color hurtFlash);

    Color getWhite();

    Color getHurt();
}
