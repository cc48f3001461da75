/*
 * Navigation variant whose l() override decides, from the mob's width and position, whether to
 * call c.a() before the inherited a(currentLocation) runs. The check passes when the mob is close
 * enough to the node position c.g(), or when a.b(c.h().l) holds and shouldTargetNextNode accepts
 * the current position.
 */
package com.peldalio.modelengine.nms.v1_16_R3.controller;

import net.minecraft.server.v1_16_R3.BaseBlockPosition;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.World;

public class MENavigation extends Navigation {

    public MENavigation(EntityInsentient ent, World world) {
        super(ent, world);
    }

    @Override
    protected void l() {
        Vec3D currentLocation = b();
        // The tolerance l is half the width for mobs wider than 0.75 and 0.75 minus half the width
        // otherwise, e.g. width 2 gives 1.0 and width 0.6 gives 0.45.
        l = a.getWidth() > 0.75f ? a.getWidth() / 2.0f : 0.75f - a.getWidth() / 2.0f;

        if (c != null && retestNewLocation())
            c.a();

        a(currentLocation);
    }

    private boolean retestNewLocation() {
        if (c == null || c.c())
            return false;

        BaseBlockPosition nextNodeLocation = c.g();
        // The offset added to the node's block coordinates grows with width: width 0.6 truncates
        // 1.6 to 1 and gives 0.5, width 2 truncates 3 and gives 1.5.
        double offset = (int) (a.getWidth() + 1.0f) * 0.5;

        double deltaX = Math.abs(a.locX() - (nextNodeLocation.getX() + offset));
        double deltaY = Math.abs(a.locY() - nextNodeLocation.getY());
        double deltaZ = Math.abs(a.locZ() - (nextNodeLocation.getZ() + offset));

        boolean withinDistance = deltaX < l && deltaZ < l && deltaY < 1.0;
        boolean isSafe = a.b(c.h().l);

        boolean shouldTargetNextNode = shouldTargetNextNode(b());
        return withinDistance || isSafe && shouldTargetNextNode;
    }

    private boolean shouldTargetNextNode(Vec3D position) {
        // Requires a following node, with index c.f() + 1 below c.e(), and the position passing
        // a(nodeLocation, 2.0), before the two offsets from the node are compared through b.
        if (c == null || c.f() + 1 >= c.e())
            return false;

        Vec3D nodeLocation = Vec3D.c(c.g());
        if (!position.a(nodeLocation, 2.0))
            return false;

        Vec3D nextNodeLocation = Vec3D.c(c.d(c.f() + 1));
        Vec3D nodeToNext = nextNodeLocation.d(nodeLocation);
        Vec3D nodeToPosition = position.d(nodeLocation);

        return nodeToNext.b(nodeToPosition) > 0.0;
    }
}
