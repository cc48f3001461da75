/*
 * Extends NavigationSpider for the entity eI, copying oldNav's p(), f() and e() values through
 * this.a, this.b and this.c in the constructor. Before super takes a PathEntity, its index is
 * moved to the point nearest to a. k() calls this.c.a() when the current point is within a margin
 * l computed from a.df(), or when a direction test against the next point passes.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WallClimberNavigationWrapper extends NavigationSpider {
    public WallClimberNavigationWrapper(EntityInsentient eI, NavigationSpider oldNav) {
        super(eI, eI.dL());
        this.a(oldNav.p());
        this.b(oldNav.f());
        this.c(oldNav.e());
    }

    @Override
    public boolean a(@Nullable PathEntity pathentity, double speed) {
        // Only points from f() to e() - 1 are checked; ties keep the earlier index, so squared
        // distances 7, 1, 1 at indices 0 to 2 give index 1. Null input, or pathentity.a(c) being
        // true, skips the scan.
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
     * Squared distance from vec's c, d, e fields to a.dq(), a.ds(), a.dw(); only its order
     * matters.
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double x = vec.c - a.dq();
        double y = vec.d - a.ds();
        double z = vec.e - a.dw();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D vec3 = this.b();
        // For a.df() of 1.0, l is 0.5; for 0.4 it is 0.75 - 0.2 = 0.55.
        this.l = this.a.df() > 0.75F
                ? this.a.df() / 2.0F
                : 0.75F - this.a.df() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dq() - nodePos.c);
        double dy = Math.abs(this.a.ds() - nodePos.d);
        double dz = Math.abs(this.a.dw() - nodePos.e);
        // l bounds the x and z offsets; the y offset is held under a fixed 1.0.
        boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // && groups before ||. Either reached holds, or both this.b(...) and the direction check
        // pass.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(vec3)) {
            this.c.a();
        }
        // Called on every tick of k(), after the advance check.
        this.b(vec3);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // False when no index follows f().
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
        // The sign of vec3.b(vec4) decides, vec3 from the point at f() + 1 and vec1, vec4 from vec
        // and vec1.
        Vec3D vec2 = this.c.a(this.a, this.c.f() + 1);
        Vec3D vec3 = vec2.d(vec1);
        Vec3D vec4 = vec.d(vec1);
        return vec3.b(vec4) > 0.0;
    }
}
