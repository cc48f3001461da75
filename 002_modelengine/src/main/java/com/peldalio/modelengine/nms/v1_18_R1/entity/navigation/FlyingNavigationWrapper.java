package com.peldalio.modelengine.nms.v1_18_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a mob's flying navigation. It changes how a new path's starting node is picked and when
 * the mob moves on to the next node.
 */
public class FlyingNavigationWrapper extends NavigationFlying {

    public FlyingNavigationWrapper(EntityInsentient mob, NavigationFlying oldNav) {
        super(mob, mob.t_2);

        // Copy settings over from the previous navigation.
        d(oldNav.q());
        a(oldNav.e());
        b(oldNav.d());
    }

    @Override
    public boolean a(@Nullable PathEntity newPath, double speed) {

        // Skip ahead to the path node closest to the mob.
        if (newPath != null && !newPath.a(c)) {
            // The scan starts at the path's current index, so earlier nodes are never chosen. The
            // comparison is strict, so on a tie the earlier node wins.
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
     * Squared distance is used only to compare nodes, so no square root is needed. For example, an
     * offset of (1, 2, 2) gives 9, which is a distance of 3.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.b - (a.dc());
        double y = pos.c - (a.de());
        double z = pos.d - (a.di());
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // Sets the horizontal arrival tolerance l. Width 0.6 gives 0.75 - 0.3 = 0.45, and width
        // 1.5 gives 0.75.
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
        // Both early exits return false, so the last node is only ever passed by actual arrival.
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

        // Example: the next node is 1 block along +X from the target and the mob is 0.5 along +X,
        // so the product is 0.5 and the mob advances. At -0.5 it does not. Exactly 0 does not
        // advance.
        double dotProduct = nextNodePosition.d(targetNodePosition).b(mobPosition.d(targetNodePosition));
        return dotProduct > 0.0D; // Is the mob on the same side of the target node as the next node?
    }

}
