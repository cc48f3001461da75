/*
 * Ground variant of the path-following override, extending Navigation. A path passed to a(...) has
 * its index moved forward to the remaining node nearest the entity, and only then is it handed to
 * the parent. On each k() call the current node is passed once the entity is within the tolerance
 * l on x and z and within 1.0 on y. It is also passed when a.b(...) holds and the next node lies
 * ahead of the entity.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class GroundNavigationWrapper extends Navigation {

    /**
     * Copies oldNav.q(), oldNav.f() and oldNav.e() through a, b and c, so values set on the old
     * navigation carry over.
     */
    public GroundNavigationWrapper(EntityInsentient mob, Navigation oldNav) {
        super(mob, mob.s);
        a(oldNav.q());
        b(oldNav.f());
        c(oldNav.e());
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Start a new path at the node closest to the mob
        if (path != null && !path.a(c)) {
            // Scans from the current index up to e() - 1. If f() already equals e() - 1, the loop
            // body never runs and the index stays the same.
            int closestNode = path.f();
            double distanceSqr = getNodeDistanceSquared(path.a(a));
            for (int i = closestNode + 1; i < path.e(); i++) {
                double temp = getNodeDistanceSquared(path.a(a, i));
                // Strict less-than, so equal distances leave the earliest index in place.
                if (temp < distanceSqr) {
                    distanceSqr = temp;
                    closestNode = i;
                }
            }
            // Writing the index before super.a means the parent starts the path at the nearest
            // remaining node, never at an earlier one.
            path.c(closestNode);
        }
        return super.a(path, speed);
    }

    /**
     * Squared distance keeps the comparison exact while avoiding sqrt.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.c - a.dg();
        double y = pos.d - a.di();
        double z = pos.e - a.dm();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // The formula meets 0.375 at cX() = 0.75 from both sides. For example, cX() = 2.0 gives l
        // = 1.0.
        l = a.cX() > 0.75F ? a.cX() / 2.0F : 0.75F - a.cX() / 2.0F;
        Vec3D targetNodePosition = c.a(a);
        double distX = Math.abs(a.dg() - targetNodePosition.c);
        double distY = Math.abs(a.di() - targetNodePosition.d);
        double distZ = Math.abs(a.dm() - targetNodePosition.e);
        boolean hasArrivedNode = distX < l && distZ < l && distY < 1.0D;
        boolean canAdvance = hasArrivedNode || (a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition));

        // At most one node is passed per call, even if several are already reached.
        if (canAdvance) c.a();
        // Called unconditionally after the advance decision.
        b(mobPosition);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D mobPosition) {
        if (c.f() + 1 >= c.e()) return false;
        Vec3D targetNodePosition = c.a(a);
        // Gives up when mobPosition.a(target, 2.0) is false.
        if (!mobPosition.a(targetNodePosition, 2.0D)) return false;
        // If a(mobPosition, current target) is true, the node is skipped without the direction
        // test.
        if (a(mobPosition, c.a(a))) return true;
        Vec3D nextNodePosition = c.a(a, c.f() + 1);
        Vec3D nextNodeDir = nextNodePosition.d(targetNodePosition);
        Vec3D mobDir = mobPosition.d(targetNodePosition);
        // Both offsets are measured from the current target node, so a positive result puts the
        // mob on the same side as the next node.
        return nextNodeDir.b(mobDir) > 0.0D;
    }
}
