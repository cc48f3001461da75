/*
 * Wall-climbing variant of the path override, extending NavigationSpider, that carries over three
 * values from the navigation it replaces. New paths first have their index moved forward to the
 * closest of the remaining nodes, then go to the parent. k() passes the current node on arrival,
 * using the tolerance l horizontally and 1.0 vertically. Otherwise it defers to
 * shouldTargetNextNodeInDirection, which runs only if a.b(c.h().l) holds.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WallClimberNavigationWrapper extends NavigationSpider {

    /**
     * The parent is built from mob and mob.s, then oldNav.q(), oldNav.f() and oldNav.e() are
     * passed to a, b and c.
     */
    public WallClimberNavigationWrapper(EntityInsentient mob, NavigationSpider oldNav) {
        super(mob, mob.s);
        a(oldNav.q());
        b(oldNav.f());
        c(oldNav.e());
    }

    @Override
    public boolean a(@Nullable PathEntity newPath, double speed) {
        // Start a new path at the node closest to the mob
        if (newPath != null && !newPath.a(c)) {
            // Picks the first index with the smallest distance among indices f() to e() - 1. With
            // distances 5, 2, 8 starting at index 0, index 1 is chosen.
            int closestNode = newPath.f();
            double distanceSqr = getNodeDistanceSquared(newPath.a(a));
            for (int i = closestNode + 1; i < newPath.e(); i++) {
                double temp = getNodeDistanceSquared(newPath.a(a, i));
                if (temp < distanceSqr) {
                    distanceSqr = temp;
                    closestNode = i;
                }
            }
            // Setting the index here means nodes the mob has already passed are skipped. Since
            // scanning starts at f(), the index never goes back.
            newPath.c(closestNode);
        }
        return super.a(newPath, speed);
    }

    /**
     * Returns dx² + dy² + dz² without a square root; the comparisons only need ordering.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.c - a.dg();
        double y = pos.d - a.di();
        double z = pos.e - a.dm();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // For a small cX() such as 0.5, l is 0.75 - 0.25 = 0.5. For cX() = 3.0, l is 1.5.
        l = a.cX() > 0.75F ? a.cX() / 2.0F : 0.75F - a.cX() / 2.0F;
        Vec3D targetNodePosition = c.a(a);
        double distX = Math.abs(a.dg() - targetNodePosition.c);
        double distY = Math.abs(a.di() - targetNodePosition.d);
        double distZ = Math.abs(a.dm() - targetNodePosition.e);
        // The vertical check is fixed at 1.0 and does not depend on l.
        boolean hasArrivedNode = distX < l && distZ < l && distY < 1.0D;
        // If the node is reached, the direction test is not evaluated at all.
        boolean canAdvance = hasArrivedNode || (a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition));

        // Advances at most one node per call.
        if (canAdvance) c.a();
        b(mobPosition);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D mobPosition) {
        // With no node after the current one, this never advances.
        if (c.f() + 1 >= c.e()) return false;
        Vec3D targetNodePosition = c.a(a);
        // No advance unless mobPosition.a(target, 2.0) holds.
        if (!mobPosition.a(targetNodePosition, 2.0D)) return false;
        if (a(mobPosition, c.a(a))) return true;
        Vec3D nextNodePosition = c.a(a, c.f() + 1);
        Vec3D nextNodeDir = nextNodePosition.d(targetNodePosition);
        Vec3D mobDir = mobPosition.d(targetNodePosition);
        // Only a strictly positive b(...) of the two target-relative offsets allows the advance.
        return nextNodeDir.b(mobDir) > 0.0D;
    }
}
