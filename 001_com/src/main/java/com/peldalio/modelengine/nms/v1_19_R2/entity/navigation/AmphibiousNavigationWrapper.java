/*
 * Subclasses AmphibiousPathNavigation, is built from the instance it replaces, and keeps that
 * instance to answer a(BlockPosition). a(PathEntity, double) moves pathentity.c to the path vector
 * closest to the point read from a before the superclass takes the path. k() calls c.a() once
 * within a threshold based on a.db(), or when the direction check allows.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.navigation;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class AmphibiousNavigationWrapper extends AmphibiousPathNavigation {

    private final AmphibiousPathNavigation oldNav;

    public AmphibiousNavigationWrapper(EntityInsentient insentient, AmphibiousPathNavigation oldNav) {
        super(insentient, insentient.s);
        this.oldNav = oldNav;
        // Only q() is carried over from oldNav, through a(...).
        a(oldNav.q());
    }

    @Override
    public boolean a(@Nullable PathEntity pathentity, double d) {
        // The scan runs forward from pathentity.f(), so the chosen entry never comes before it; a
        // strictly smaller distance is needed to win, so ties keep the earlier entry.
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

    private double getNodeDistanceSquared(Vec3D vec3D) {
        double dx = vec3D.c - a.dk();
        double dy = vec3D.d - a.dm();
        double dz = vec3D.e - a.dq();

        return dx * dx + dy * dy + dz * dz;
    }

    protected void k() {
        Vec3D vec3d = b();

        // Example: an a.db() of 0.6 gives 0.75 - 0.3 = 0.45, and 1.4 gives 0.7.
        l = a.db() > 0.75F ? a.db() / 2.0F : 0.75F - a.db() / 2.0F;
        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.dk() - nodePos.c);
        double dy = Math.abs(a.dm() - nodePos.d);
        double dz = Math.abs(a.dq() - nodePos.e);
        boolean reached = dx < l && dz < l && dy < 1.0D;

        // && binds tighter than ||, so reached alone advances the path.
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

    @Override
    public boolean a(BlockPosition blockposition) {
        // Delegated whole to oldNav, so this answer follows the replaced instance.
        return oldNav.a(blockposition);
    }
}
