/*
 * Water variant of the path override, extending NavigationGuardian. Unlike the other wrappers, its
 * constructor copies no values from an earlier navigation. A path handed to a(...) has its index
 * moved forward to the nearest remaining node before the parent takes it. k() passes the current
 * node on arrival within l on x and z and within 1.0 on y, or when shouldTargetNextNodeInDirection
 * agrees.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {

    /**
     * Only mob and mob.s reach the parent; nothing else is carried over.
     */
    public WaterBoundNavigationWrapper(EntityInsentient mob) {
        super(mob, mob.s);
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Start a new path at the node closest to the mob
        if (path != null && !path.a(c)) {
            // The scan begins at f(), so the chosen index is f() or later. On equal distances the
            // earlier index is kept.
            int closestNode = path.f();
            double distanceSqr = getNodeDistanceSquared(path.a(a));
            for(int i = closestNode + 1; i < path.e(); ++i) {
                double temp = getNodeDistanceSquared(path.a(a, i));
                if (temp < distanceSqr) {
                    distanceSqr = temp;
                    closestNode = i;
                }
            }
            // The parent receives the path with this index already set.
            path.c(closestNode);
        }

        return super.a(path, speed);
    }

    /**
     * Squared, since only relative order matters.
     */
    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.c - a.dg();
        double y = pos.d - a.di();
        double z = pos.e - a.dm();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D mobPosition = b();
        // l is half of cX() above 0.75. Otherwise it is 0.75 minus half, so cX() = 0.4 gives 0.55.
        l = a.cX() > 0.75F ? a.cX() / 2.0F : 0.75F - a.cX() / 2.0F;
        Vec3D targetNodePosition = c.a(a);
        double distX = Math.abs(a.dg() - targetNodePosition.c);
        double distY = Math.abs(a.di() - targetNodePosition.d);
        double distZ = Math.abs(a.dm() - targetNodePosition.e);
        // All three checks must pass for the node to count as reached.
        boolean hasArrivedNode = distX < l && distZ < l && distY < 1.0D;
        // a.b(c.h().l) must be true for the direction test to run.
        boolean canAdvance = hasArrivedNode || (a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition));

        if (canAdvance) c.a();
        // Always called after the decision, advance or not.
        b(mobPosition);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D mobPosition) {
        // This is false at the last node, because f() + 1 must be less than e().
        if (c.f() + 1 >= c.e()) return false;
        Vec3D targetNodePosition = c.a(a);
        // Stops here unless mobPosition.a(target, 2.0) is true.
        if (!mobPosition.a(targetNodePosition, 2.0D)) return false;
        // If this check is true, the node is passed without comparing directions.
        if (a(mobPosition, c.a(a))) return true;
        Vec3D nextNodePosition = c.a(a, c.f() + 1);
        Vec3D nextNodeDir = nextNodePosition.d(targetNodePosition);
        Vec3D mobDir = mobPosition.d(targetNodePosition);
        // The result must be strictly greater than zero.
        return nextNodeDir.b(mobDir) > 0.0D;
    }

}
