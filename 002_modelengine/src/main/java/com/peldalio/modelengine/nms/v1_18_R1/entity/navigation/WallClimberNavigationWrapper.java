package com.peldalio.modelengine.nms.v1_18_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a wall-climbing navigation and applies the same closest-node start and early-advance
 * rules.
 */
public class WallClimberNavigationWrapper extends NavigationSpider {

    public WallClimberNavigationWrapper(EntityInsentient mob, NavigationSpider oldNav) {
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
            // The search begins at the path's current index. Nodes behind it are never selected,
            // and ties keep the lower index.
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
     * This is a squared distance, so it is only meaningful for comparison. An offset of (1, 1, 1)
     * gives 3.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.b - (a.dc());
        double y = pos.c - (a.de());
        double z = pos.d - (a.di());
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // Tolerance example: width 0.5 gives 0.75 - 0.25 = 0.5, and width 1.0 gives 0.5.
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
        // Early exit when the current node is the last one. The later proximity check also
        // requires the mob to be within 2 blocks of the target.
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

        // Direction test: the product of the target-to-next vector and the target-to-mob vector. A
        // value of exactly 0 counts as not yet past the target.
        double dotProduct = nextNodePosition.d(targetNodePosition).b(mobPosition.d(targetNodePosition));
        return dotProduct > 0.0D; // Is the mob on the same side of the target node as the next node?
    }

}
