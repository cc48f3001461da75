/*
 * Extends Navigation for the entity eI, copying oldNav's p(), f() and e() values through this.a,
 * this.b and this.c in the constructor. When a PathEntity is taken up, its index is first moved to
 * the point nearest to a; each k() call then calls this.c.a() if the current point is within a
 * margin l derived from a.df(), or if the direction test passes, and finishes with this.b(vec3).
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class GroundNavigationWrapper extends Navigation {
    public GroundNavigationWrapper(EntityInsentient eI, Navigation oldNav) {
        super(eI, eI.dL());
        this.a(oldNav.p());
        this.b(oldNav.f());
        this.c(oldNav.e());
    }

    @Override
    public boolean a(@Nullable PathEntity pathentity, double speed) {
        // Searches from f() to e() - 1 only, never before f(); with squared distances 8, 3, 3 at
        // indices 4 to 6 the result is 5, since equal distances keep the earlier index.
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
     * Squared distance between vec's c, d, e fields and a.dq(), a.ds(), a.dw(), used only for
     * comparison.
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double x = vec.c - a.dq();
        double y = vec.d - a.ds();
        double z = vec.e - a.dw();
        return x * x + y * y + z * z;
    }

    protected void k() {
        Vec3D vec3 = this.b();
        // For a.df() of 0.9, l is 0.45; for 0.3 it is 0.75 - 0.15 = 0.6, so a smaller df() below
        // 0.75 gives a larger margin.
        this.l = this.a.df() > 0.75F
                ? this.a.df() / 2.0F
                : 0.75F - this.a.df() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dq() - nodePos.c);
        double dy = Math.abs(this.a.ds() - nodePos.d);
        double dz = Math.abs(this.a.dw() - nodePos.e);
        // x and z are compared with l, y with a fixed 1.0.
        boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // Read as reached || (this.b(...) && shouldTargetNextNodeInDirection(vec3)). The second check
        // is skipped when reached is true.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(vec3)) {
            this.c.a();
        }
        // Runs whether or not the PathEntity was advanced.
        this.b(vec3);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // With no index after f() the test fails at once.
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
        // Falls back to the sign of vec3.b(vec4), vec3 taken from the point at f() + 1 and vec1,
        // vec4 from vec and vec1.
        Vec3D vec2 = this.c.a(this.a, this.c.f() + 1);
        Vec3D vec3 = vec2.d(vec1);
        Vec3D vec4 = vec.d(vec1);
        return vec3.b(vec4) > 0.0;
    }
}
