/*
 * Extends NavigationGuardian for the entity eI; unlike the other wrappers it takes no old
 * navigation and copies no values. Before super takes a PathEntity, its index is moved to the
 * point nearest to a, and k() calls this.c.a() when the current point lies within a margin l
 * derived from a.df() or passes a direction test.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {

    public WaterBoundNavigationWrapper(EntityInsentient eI) {
        super(eI, eI.dL());
    }

    @Override
    public boolean a(@Nullable PathEntity pathentity, double speed) {
        // Checks indices f() to e() - 1, keeping the earlier index on ties: squared distances 6,
        // 6, 2 at indices 1 to 3 give index 3. Null input, or pathentity.a(c) being true, skips
        // the scan.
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
     * Squared distance from vec's c, d, e fields to a.dq(), a.ds(), a.dw().
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double x = vec.c - a.dq();
        double y = vec.d - a.ds();
        double z = vec.e - a.dw();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D vec3 = this.b();
        // For a.df() of 0.8, l is 0.4; for 0.2 it is 0.75 - 0.1 = 0.65.
        this.l = this.a.df() > 0.75F
                ? this.a.df() / 2.0F
                : 0.75F - this.a.df() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dq() - nodePos.c);
        double dy = Math.abs(this.a.ds() - nodePos.d);
        double dz = Math.abs(this.a.dw() - nodePos.e);
        // The two horizontal offsets use l; the vertical one must stay under 1.0.
        boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // reached alone suffices. Otherwise both this.b(...) and the direction check must pass.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(vec3)) {
            this.c.a();
        }
        // Runs every time, whether or not this.c.a() was called.
        this.b(vec3);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // No point after f(), so there is no direction to test.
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
        // Falls back to whether vec3.b(vec4) is positive, vec3 from the point at f() + 1 and vec1,
        // vec4 from vec and vec1.
        Vec3D vec2 = this.c.a(this.a, this.c.f() + 1);
        Vec3D vec3 = vec2.d(vec1);
        Vec3D vec4 = vec.d(vec1);
        return vec3.b(vec4) > 0.0;
    }
}
