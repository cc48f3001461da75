package com.peldalio.modelengine.nms.v1_18_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a mob's ground navigation, with the same node-skipping and early-advance rules as the
 * flying wrapper.
 */
public class GroundNavigationWrapper extends Navigation {

    public GroundNavigationWrapper(EntityInsentient mob, Navigation oldNav) {
        // The previous navigation's settings are applied only after super() returns, so they
        // replace whatever the new instance starts with.
        super(mob, mob.t_2);

        // Copy settings over from the previous navigation.
        d(oldNav.q());
        a(oldNav.f());
        b(oldNav.e());
    }

    @Override
    public boolean a(@Nullable PathEntity newPath, double speed) {

        // Skip ahead to the path node closest to the mob.
        if (newPath != null && !newPath.a(c)) {
            // Only nodes from the current index onward are considered. Strict less-than keeps the
            // earlier node when two are equally close.
            int closestNode = newPath.f();
            double distanceSqr = getNodeDistanceSquared(newPath.a(a));
            for (int i = closestNode + 1; i < newPath.e(); i++) {
                double temp = getNodeDistanceSquared(newPath.a(a, i));
                if (temp < distanceSqr) {
                    distanceSqr = temp;
                    closestNode = i;
                }
            }
            newPath.c(closestNode);
        }
        return super.a(newPath, speed);
    }

    /**
     * Returns the squared distance from the mob to pos. It is only used for ordering, so the root
     * is skipped. An offset of (3, 0, 4) gives 25.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.b - (a.dc());
        double y = pos.c - (a.de());
        double z = pos.d - (a.di());
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // Width at or below 0.75 gives 0.75 - width / 2, so width 0.6 gives 0.45. Wider mobs get
        // width / 2, so width 2 gives 1.0.
        l = a.cT() > 0.75F ? a.cT() / 2.0F : 0.75F - a.cT() / 2.0F;

        // Position of the current target node.
        Vec3D targetNodePosition = c.a(a);

        double distX = Math.abs(a.dc() - targetNodePosition.b); // Get distance to target on X-axis
        double distY = Math.abs(a.de() - targetNodePosition.c); // Get distance to target on Y-axis
        double distZ = Math.abs(a.di() - targetNodePosition.d); // Get distance to target on Z-axis

        // Arrival also requires being within one block on the Y axis.
        boolean hasArrivedNode = distX < l && distZ < l && distY < 1.0D;

        // Also advance early when the mob is already heading towards the next node.
        boolean canAdvance = hasArrivedNode || a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition);

        if (canAdvance)
            c.a();

        b(mobPosition);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D mobPosition) {
        // With no node after the current one this returns false, and advancing then depends on
        // arrival alone.
        if (c.f() + 1 >= c.e())
            return false;
        // No next node to go to, so go on as usual.

        Vec3D targetNodePosition = c.a(a);
        if (!mobPosition.a(targetNodePosition, 2.0D))
            return false;
        // Not close enough to the current target node.

        if (a(mobPosition, c.a(a)))
            return true;
        // Clear direct path towards the current target node, so the next node may be targeted early.

        Vec3D nextNodePosition = c.a(a, c.f() + 1);

        // A positive product means the mob has already crossed past the target toward the next
        // node. A zero or negative product keeps the current target.
        double dotProduct = nextNodePosition.d(targetNodePosition).b(mobPosition.d(targetNodePosition));
        return dotProduct > 0.0D; // Is the mob on the same side of the target node as the next node?
    }

}
