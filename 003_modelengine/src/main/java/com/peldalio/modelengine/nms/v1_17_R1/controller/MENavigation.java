/*
 * Navigation subclass whose override of l() can call c.a() under an extra condition beyond a
 * box-distance test. l() recomputes the tolerance l from the mob's width and asks
 * retestNewLocation. Finally it always passes the position read at the start to a.
 */
package com.peldalio.modelengine.nms.v1_17_R1.controller;

import net.minecraft.core.BaseBlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

public class MENavigation extends Navigation {

    public MENavigation(EntityInsentient ent, World world) {
        super(ent, world);
    }

    @Override
    protected void l() {
        Vec3D currentLocation = b();
        // For a width of 0.6 this gives 0.75 - 0.3 = 0.45. For a width of 1.4 it gives 0.7.
        l = a.getWidth() > 0.75F ? a.getWidth() / 2.0F : 0.75F - a.getWidth() / 2.0F;

        if (c != null && retestNewLocation())
            c.a();

        a(currentLocation);
    }

    private boolean retestNewLocation() {
        if (c != null && !c.c()) {
            BaseBlockPosition nextNodeLocation = c.g();

            // The width plus one is truncated, then halved. A width of 0.6 gives 1 * 0.5 = 0.5,
            // and a width of 1.4 gives 2 * 0.5 = 1.0, which is added to the node's X and Z.
            double offset = (int)(a.getWidth() + 1.0F) * 0.5;
            double deltaX = Math.abs(a.locX() - (nextNodeLocation.getX() + offset));
            double deltaY = Math.abs(a.locY() - nextNodeLocation.getY());
            double deltaZ = Math.abs(a.locZ() - (nextNodeLocation.getZ() + offset));
            boolean withinDistance = deltaX < l && deltaZ < l && deltaY < 1.0;
            boolean isSafe = a.b(c.h().l);
            boolean shouldTargetNextNode = this.shouldTargetNextNode(b());

            // The box test alone suffices. Otherwise both a.b on c.h().l and shouldTargetNextNode
            // must hold.
            return withinDistance || isSafe && shouldTargetNextNode;
        }

        return false;
    }

    private boolean shouldTargetNextNode(Vec3D location) {
        // Requires that c.f() + 1 is still below c.e(); otherwise the result is false.
        if (c != null && c.f() + 1 < c.e()) {
            Vec3D nodeCenter = Vec3D.c(c.g());
            if (!location.a(nodeCenter, 2.0)) {
                return false;
            }

            Vec3D nextCenter = Vec3D.c(c.d(c.f() + 1));
            Vec3D toNext = nextCenter.d(nodeCenter);
            Vec3D toCurrent = location.d(nodeCenter);
            // True only if the location passed the 2.0 check against the center from c.g() and b
            // of the two difference vectors is positive.
            return toNext.b(toCurrent) > 0.0;
        }

        return false;
    }
}
