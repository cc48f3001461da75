/*
 * Subclasses the server's spider navigation and copies three settings from an existing
 * NavigationSpider into the new instance. When a path is given to a(PathEntity, double), the
 * override first moves the path's index to its nearest node at or after the current one, measured
 * by getNodeDistanceSquared, and then defers to the superclass. k() replaces the node-advance
 * check with a tolerance taken from cT() and the direction test in
 * shouldTargetNextNodeInDirection.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WallClimberNavigationWrapper extends NavigationSpider {

    /**
     * Built on the same entity and its s field, then takes the values of q(), f() and e() from the
     * given navigation.
     */
    public WallClimberNavigationWrapper(EntityInsentient entityinsentient, NavigationSpider spider) {
        super(entityinsentient, entityinsentient.s);
        d(spider.q());
        a(spider.f());
        b(spider.e());
    }

    /**
     * The scan runs from closestIndex + 1 up to e() exclusive, and a node replaces the best only
     * when it is strictly closer, so ties keep the earlier index. Example: a start distance of 9
     * followed by 4 and 4 selects the first 4.
     */
    @Override
    public boolean a(@Nullable PathEntity pathEntity, double speed) {

        // Skip ahead to the path node closest to the mob
        if (pathEntity != null && !pathEntity.a(c)) {
            int closestIndex = pathEntity.f();
            double closestDistanceSquared = getNodeDistanceSquared(pathEntity.a(a));

            for(int i = closestIndex + 1; i < pathEntity.e(); ++i) {
                double distanceSquared = getNodeDistanceSquared(pathEntity.a(a, i));
                if (distanceSquared < closestDistanceSquared) {
                    closestDistanceSquared = distanceSquared;
                    closestIndex = i;
                }
            }

            pathEntity.c(closestIndex);
        }

        return super.a(pathEntity, speed);
    }

    /**
     * Squared Euclidean distance; leaving out the square root keeps the comparisons in the same
     * order. Example: a difference of (3, 4, 0) gives 25.
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double dx = vec.b - this.a.dc();
        double dy = vec.c - this.a.de();
        double dz = vec.d - this.a.di();
        return dx * dx + dy * dy + dz * dz;
    }

    protected void k() {
        Vec3D mobPosition = this.b();

        // Tolerance from cT(): above 0.75 it is half of cT(), otherwise 0.75 minus half of it; for
        // example, 2.0 gives 1.0 and 0.5 gives 0.5.
        this.l = this.a.cT() > 0.75F ? this.a.cT() / 2.0F : 0.75F - this.a.cT() / 2.0F;
        Vec3D nextNodePosition = this.c.a(a);
        double dx = Math.abs(this.a.dc() - nextNodePosition.b);
        double dy = Math.abs(this.a.de() - nextNodePosition.c);
        double dz = Math.abs(this.a.di() - nextNodePosition.d);
        boolean closeEnough = dx < this.l && dz < this.l && dy < 1.0D;
        // && binds tighter than ||, so the path advances when closeEnough holds, or when both
        // b(...) and the direction test hold.
        if (closeEnough || this.a.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(mobPosition)) {
            this.c.a();
        }

        this.b(mobPosition);
    }

    /**
     * Returns false when no node follows the next one, or when the 2.0 check with a() fails. It
     * returns true when this.a(...) holds; otherwise the sign of b() over the two difference
     * vectors, both taken from nextNodePosition, decides.
     */
    private boolean shouldTargetNextNodeInDirection(Vec3D mobPosition) {
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D nextNodePosition = this.c.a(a);
            if (!mobPosition.a(nextNodePosition, 2.0D)) {
                return false;
            } else if (this.a(mobPosition, this.c.a(a))) {
                return true;
            } else {
                Vec3D followingNodePosition = this.c.a(a, this.c.f() + 1);

                Vec3D nodeDirection = followingNodePosition.d(nextNodePosition);
                Vec3D mobDirection = mobPosition.d(nextNodePosition);

                return nodeDirection.b(mobDirection) > 0.0D;
            }
        }
    }
}
