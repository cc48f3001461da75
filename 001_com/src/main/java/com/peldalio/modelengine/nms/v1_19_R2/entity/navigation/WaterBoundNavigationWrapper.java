/*
 * Subclasses NavigationGuardian and is built from insentient and insentient.s alone, with no
 * values carried over. a(PathEntity, double) moves the path, via pathentity.c, to its entry
 * closest to the point read from a, then defers to the superclass. k() advances with c.a() on a
 * closeness test scaled by a.db(), or on the direction check.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {
    public WaterBoundNavigationWrapper(EntityInsentient insentient) {
        super(insentient, insentient.s);
    }

    @Override
    public boolean a(@Nullable PathEntity pathentity, double d) {
        if (pathentity != null && !pathentity.a(c)) {
            int i = pathentity.f();
            // min starts at the distance of pathentity.a(a), and entries after f() up to e() - 1
            // are compared against it.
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

    private double getNodeDistanceSquared(Vec3D vec3D) {
        double dx = vec3D.c - a.dk();
        double dy = vec3D.d - a.dm();
        double dz = vec3D.e - a.dq();

        return dx * dx + dy * dy + dz * dz;
    }

    protected void k() {
        // vec3d from b() is read before any advance and passed back to b(vec3d) afterward,
        // whichever branch ran.
        Vec3D vec3d = b();

        // Example: an a.db() of 1.0 gives l = 0.5.
        l = a.db() > 0.75F ? a.db() / 2.0F : 0.75F - a.db() / 2.0F;
        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.dk() - nodePos.c);
        double dy = Math.abs(a.dm() - nodePos.d);
        double dz = Math.abs(a.dq() - nodePos.e);
        boolean reached = dx < l && dz < l && dy < 1.0D;

        // With && binding first, reached by itself advances the path.
        if (reached || a.b(c.h().l) && shouldTargetNextNodeInDirection(vec3d)) {
            c.a();
        }
        b(vec3d);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec3d) {
        if (c.f() + 1 >= c.e()) {
            return false;
        } else {
            Vec3D nodePos = c.a(a);

            if (!vec3d.a(nodePos, 2.0D)) {
                return false;
            } else if (a(vec3d, c.a(a))) {
                return true;
            } else {
                Vec3D vec3d2 = c.a(a, c.f() + 1);
                Vec3D vec3d3 = vec3d2.d(nodePos);
                Vec3D vec3d4 = vec3d.d(nodePos);

                return vec3d3.b(vec3d4) > 0.0D;
            }
        }
    }

}
