/*
 * Extends Navigation and overrides `l()`. Before passing the location taken from `b()` on to `a`,
 * it sets `l` from the entity's width and calls `c.a()` whenever retestNewLocation holds. That
 * test holds when the entity is within `l` of the target node on x and z and under one block away
 * on y, or when `a.b(c.h().l)` and shouldTargetNextNode both hold.
 */
package com.peldalio.modelengine.nms.v1_16_R1.controller;

import net.minecraft.server.v1_16_R1.BaseBlockPosition;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.Navigation;
import net.minecraft.server.v1_16_R1.Vec3D;
import net.minecraft.server.v1_16_R1.World;

public class MENavigation extends Navigation {

    public MENavigation(EntityInsentient ent, World world) {
        super(ent, world);
    }

    @Override
    protected void l() {
        Vec3D currentLocation = b();
        // Width 0.6 gives 0.75 - 0.3 = 0.45, width 1.4 gives 0.7, and exactly 0.75 falls to the
        // second case, giving 0.375.
        this.l = a.getWidth() > 0.75F ? a.getWidth() / 2.0F : 0.75F - a.getWidth() / 2.0F;
        if (c != null && retestNewLocation()) {
            c.a();
        }
        this.a(currentLocation);
    }

    private boolean retestNewLocation() {
        if (c != null && !c.b()) {
            BaseBlockPosition targetNodeLocation = c.g();
            // Half of the truncated width plus one: width 0.6 casts (int)1.6 = 1 and gives 0.5,
            // while width 1.4 casts (int)2.4 = 2 and gives 1.0.
            double AABBOffset = (int)(a.getWidth() + 1.0F) * 0.5;
            double dX = Math.abs(a.locX() - (targetNodeLocation.getX() + AABBOffset));
            double dY = Math.abs(a.locY() - targetNodeLocation.getY());
            double dZ = Math.abs(a.locZ() - (targetNodeLocation.getZ() + AABBOffset));

            boolean isCloseWithinXZY = dX < this.l && dZ < this.l && dY < 1.0;
            boolean isUnAllowedToJump = (a.b(c.h().l)) && shouldTargetNextNode(this.b());

            return isCloseWithinXZY || isUnAllowedToJump;
        }
        return false;
    }

    private boolean shouldTargetNextNode(Vec3D location) {
        // False when no node follows index `c.f()`, or when the location fails the `a(nodePos,
        // 2.0)` test. Otherwise it is true only when `b` of the two offsets from the node is
        // positive.
        if (c.f() + 1 >= c.e()) {
            return false;
        }

        Vec3D nodePos = Vec3D.c(c.g());
        if (!location.a(nodePos, 2.0)) {
            return false;
        }

        Vec3D nextNodePos = Vec3D.c(c.a(c.f() + 1).a());
        Vec3D dirNodeToNextNode = nextNodePos.d(nodePos);
        Vec3D dirNodeToLocation = location.d(nodePos);
        return dirNodeToNextNode.b(dirNodeToLocation) > 0;
    }
}
