/*
 * Extends AmphibiousPathNavigation for the entity eI and changes how a PathEntity is taken up and
 * stepped through. a(pathentity, speed) scans the PathEntity's Vec3D points from index f() onward,
 * gives pathentity.c the index of the one nearest to a, then defers to super. k() recomputes the
 * margin l from a.df() and calls this.c.a() when the current point is within that margin or passes
 * the direction test. a(BlockPosition) is answered by the oldNav passed in, whose p() value is
 * also copied through this.a in the constructor.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.navigation;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class AmphibiousNavigationWrapper extends AmphibiousPathNavigation {
    private final AmphibiousPathNavigation oldNav;

    public AmphibiousNavigationWrapper(EntityInsentient eI, AmphibiousPathNavigation oldNav) {
        super(eI, eI.dL());
        this.oldNav = oldNav;
        this.a(oldNav.p());
    }

    /**
     * Only indices f() to e() - 1 are scanned and strict < keeps the earlier index on ties: for
     * squared distances 9, 4, 4, 6 at indices 2 to 5, index 3 goes to c. A null pathentity, or one
     * where pathentity.a(c) is true, goes straight to super.
     */
    @Override
    public boolean a(@Nullable PathEntity pathentity, double speed) {
        if (pathentity != null && !pathentity.a(c)) {
            int nearestIndex = pathentity.f();
            double nearestDis = getNodeDistanceSquared(pathentity.a(a));
            for (int i = nearestIndex + 1; i < pathentity.e(); i++) {
                double dis2 = getNodeDistanceSquared(pathentity.a(a, i));
                if (dis2 < nearestDis) {
                    nearestDis = dis2;
                    nearestIndex = i;
                }
            }
            pathentity.c(nearestIndex);
        }
        return super.a(pathentity, speed);
    }

    /**
     * Squared distance from vec's c, d, e fields to a.dq(), a.ds(), a.dw(); no square root is
     * needed since the caller only compares values.
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double x = vec.c - a.dq();
        double y = vec.d - a.ds();
        double z = vec.e - a.dw();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D vec3 = this.b();
        // For a.df() of 0.6, l is 0.75 - 0.3 = 0.45; for 1.4 it is 0.7; at exactly 0.75 the second
        // branch gives 0.375.
        this.l = this.a.df() > 0.75F
                ? this.a.df() / 2.0F
                : 0.75F - this.a.df() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dq() - nodePos.c);
        double dy = Math.abs(this.a.ds() - nodePos.d);
        double dz = Math.abs(this.a.dw() - nodePos.e);
        // Both horizontal offsets must be under l, while the vertical one has a fixed bound of
        // 1.0.
        boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // && binds tighter than ||. reached alone is enough, and shouldTargetNextNodeInDirection runs
        // only when this.b(...) is true.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(vec3)) {
            this.c.a();
        }
        // this.b(vec3) runs on every call, whether or not this.c.a() was called.
        this.b(vec3);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // False when f() is the last index, since there is no following point to compare with.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        }
        Vec3D vec1 = this.c.a(this.a);
        if (!vec.a(vec1, 2.0)) {
            return false;
        }
        if (this.a(vec, this.c.a(this.a))) {
            return true;
        }
        // Otherwise the result is whether vec3.b(vec4) is positive, with vec3 built from the point
        // at f() + 1 and vec1, and vec4 from vec and vec1.
        Vec3D vec2 = this.c.a(this.a, this.c.f() + 1);
        Vec3D vec3 = vec2.d(vec1);
        Vec3D vec4 = vec.d(vec1);
        return vec3.b(vec4) > 0.0;
    }

    @Override
    public boolean a(BlockPosition blockposition) {
        // Answered by oldNav, not by this instance.
        return oldNav.a(blockposition);
    }
}
