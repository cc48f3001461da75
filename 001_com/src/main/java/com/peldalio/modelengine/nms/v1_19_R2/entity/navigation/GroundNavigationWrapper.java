package com.peldalio.modelengine.nms.v1_19_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

/**
 * Ground navigation that starts each new path at its nearest node. It reads q(), f() and e() from
 * oldNav once, in the constructor.
 */
public class GroundNavigationWrapper extends Navigation {
    public GroundNavigationWrapper(EntityInsentient insentient, Navigation oldNav) {
        super(insentient, insentient.s);
        a(oldNav.q());
        b(oldNav.f());
        c(oldNav.e());
    }

    @Override
    public boolean a(@Nullable PathEntity pathentity, double d) {
        if (pathentity != null && !pathentity.a(c)) {
            int i = pathentity.f();
            double min = getNodeDistanceSquared(pathentity.a(a));
            for (int m = i + 1; m < pathentity.e(); m++) {
                double v = getNodeDistanceSquared(pathentity.a(a, m));
                if (v < min) {
                    min = v;
                    i = m;
                }
            }
            pathentity.c(i);
        }
        return super.a(pathentity, d);
    }

    /**
     * Squared distance to (a.dk(), a.dm(), a.dq()), used only for comparison.
     */
    private double getNodeDistanceSquared(Vec3D vec3D) {
        double d0 = vec3D.c - a.dk();
        double d1 = vec3D.d - a.dm();
        double d2 = vec3D.e - a.dq();

        return d0 * d0 + d1 * d1 + d2 * d2;
    }

    protected void k() {
        Vec3D vec3d = b();

        // Example: db() = 0.6 gives 0.45, and db() = 1.0 gives 0.5.
        l = a.db() > 0.75F ? a.db() / 2.0F : 0.75F - a.db() / 2.0F;
        Vec3D vec3d1 = c.a(a);
        double d0 = Math.abs(a.dk() - vec3d1.c);
        double d1 = Math.abs(a.dm() - vec3d1.d);
        double d2 = Math.abs(a.dq() - vec3d1.e);
        boolean flag = d0 < l && d2 < l && d1 < 1.0D;

        // With && binding first, flag by itself advances the path.
        if (flag || a.b(c.h().l) && shouldTargetNextNodeInDirection(vec3d)) {
            c.a();
        }
        b(vec3d);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec3d) {
        // False when no node follows index c.f().
        if (c.f() + 1 >= c.e()) {
            return false;
        } else {
            Vec3D vec3d1 = c.a(a);

            if (!vec3d.a(vec3d1, 2.0D)) {
                return false;
            } else if (a(vec3d, c.a(a))) {
                return true;
            } else {
                Vec3D vec3d2 = c.a(a, c.f() + 1);
                Vec3D vec3d3 = vec3d2.d(vec3d1);
                Vec3D vec3d4 = vec3d.d(vec3d1);

                return vec3d3.b(vec3d4) > 0.0D;
            }
        }
    }
}
