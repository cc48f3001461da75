package com.peldalio.modelengine.nms.v1_18_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a water-bound navigation. Unlike the other wrappers, it takes no previous navigation, so
 * no settings are carried over.
 */
public class WaterBoundNavigationWrapper extends NavigationGuardian {

    public WaterBoundNavigationWrapper(EntityInsentient mob) {
        super(mob, mob.t_2);
    }

    @Override
    public boolean a(@Nullable PathEntity newPath, double speed) {

        // Skip ahead to the path node closest to the mob.
        if (newPath != null && !newPath.a(c)) {
            // Candidates start at the current index, so the path never moves backward. Strict
            // comparison keeps the first of equally close nodes.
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
     * Returns a squared distance, used only to rank nodes. An offset of (2, 0, 0) gives 4.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.b - (a.dc());
        double y = pos.c - (a.de());
        double z = pos.d - (a.di());
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // Width 0.8 gives 0.8 / 2 = 0.4, and width 0.75 gives 0.75 - 0.375 = 0.375.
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
        // Without a next node there is nothing to target early, so the result is false.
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

        // Positive when the mob lies on the next node's side of the target. For example, next (0,
        // 0, 1) and mob (0, 0, 0.3) give 0.3.
        double dotProduct = nextNodePosition.d(targetNodePosition).b(mobPosition.d(targetNodePosition));
        return dotProduct > 0.0D; // Is the mob on the same side of the target node as the next node?
    }

}
