/*
 * Extends NavigationFlying for the entity eI, copying oldNav's p(), e() and d() values through
 * this.a, this.b and this.c in the constructor. a(pathentity, speed) moves the PathEntity's index
 * to the point nearest to a before super takes it, and k() steps the PathEntity on when the
 * current point lies within a margin derived from a.df() or passes a direction test.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class FlyingNavigationWrapper extends NavigationFlying {
    public FlyingNavigationWrapper(EntityInsentient eI, NavigationFlying oldNav) {
        super(eI, eI.dL());
        this.a(oldNav.p());
        this.b(oldNav.e());
        this.c(oldNav.d());
    }

    /**
     * Scans indices f() to e() - 1; strict < keeps the earliest of equal distances, so squared
     * distances 5, 2, 2 at indices 0 to 2 give index 1. Null input, or pathentity.a(c) being true,
     * skips the scan.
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
     * Squared distance from vec's c, d, e fields to a.dq(), a.ds(), a.dw(), enough for comparing
     * which point is nearer.
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double x = vec.c - a.dq();
        double y = vec.d - a.ds();
        double z = vec.e - a.dw();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D vec3 = this.b();
        // For a.df() of 0.5, l is 0.75 - 0.25 = 0.5; for 2.0 it is 1.0, so larger values of df()
        // give a wider margin.
        this.l = this.a.df() > 0.75F
                ? this.a.df() / 2.0F
                : 0.75F - this.a.df() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dq() - nodePos.c);
        double dy = Math.abs(this.a.ds() - nodePos.d);
        double dz = Math.abs(this.a.dw() - nodePos.e);
        // Horizontal offsets are bounded by l, the vertical one by a fixed 1.0.
        boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // && binds before ||. The direction check only runs when reached is false and this.b(...) is
        // true.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(vec3)) {
            this.c.a();
        }
        // Always runs after the advance check.
        this.b(vec3);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // No following index means no direction to test, so false.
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
        // The sign of vec3.b(vec4) decides, with vec3 built from the point at f() + 1 and vec1,
        // and vec4 from vec and vec1.
        Vec3D vec2 = this.c.a(this.a, this.c.f() + 1);
        Vec3D vec3 = vec2.d(vec1);
        Vec3D vec4 = vec.d(vec1);
        return vec3.b(vec4) > 0.0;
    }
}
