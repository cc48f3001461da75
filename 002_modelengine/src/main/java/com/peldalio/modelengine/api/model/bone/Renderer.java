/*
 * Bone drawn by a BoneRenderer, reporting its approximate client-side rotation and yaw and whether
 * it is a ghost.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;

import org.bukkit.util.EulerAngle;

public interface Renderer extends ModelBone {

    BoneRenderer getRenderer();

    EulerAngle getClientAproxRotation();

    double getClientAproxYaw();

    boolean isGhost();
}
