/*
 * Extends the server's guardian-style navigation. When a path is set through a(path, speed), its
 * index is first moved to the forward node closest to the entity. l() advances with c.a() when the
 * entity is within its width tolerance of the node or when shouldTargetNextNodeInDirection passes.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.navigation;

import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.NavigationGuardian;
import net.minecraft.server.v1_16_R3.PathEntity;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.jetbrains.annotations.Nullable;

// Makes paths continue from the nearest node instead of the stored index
public class WaterBoundNavigationWrapper extends NavigationGuardian {

    /**
     * Takes only the entity; unlike the other wrappers, nothing from an existing navigation is
     * passed in.
     */
    public WaterBoundNavigationWrapper(EntityInsentient insentient) {
        super(insentient, insentient.world);
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Null paths, or paths for which path.a(c) is true, go to super untouched. The loop starts
        // at path.f() + 1 and keeps the first strictly nearer node.
        if (path != null && !path.a(c)) {
            int index = path.f();
            double nodeDistanceSquared = getNodeDistanceSquared(path.a(a));
            for (int i = index + 1; i < path.e(); i++) {
                Vec3D node = path.a(a, i);
                double distSquared = getNodeDistanceSquared(node);
                if (distSquared < nodeDistanceSquared) {
                    nodeDistanceSquared = distSquared;
                    index = i;
                }
            }
            path.c(index);
        }
        return super.a(path, speed);
    }

    /**
     * Returns squared distance; (0, 3, 4) gives 25.
     */
    private double getNodeDistanceSquared(Vec3D node) {
        double x = node.x - a.locX();
        double y = node.y - a.locY();
        double z = node.z - a.locZ();
        return x * x + y * y + z * z;
    }

    @SuppressWarnings("JavadocReference")
    @Override
    protected void l() {
        Vec3D vec3d = b();
        // Width 1.0 gives 0.5; width 0.2 gives 0.65.
        l = a.getWidth() > 0.75f ? a.getWidth() / 2.0f : 0.75f - a.getWidth() / 2.0f;
        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.locX() - nodePos.x);
        double dy = Math.abs(a.locY() - nodePos.y);
        double dz = Math.abs(a.locZ() - nodePos.z);
        boolean reached = dx < l && dz < l && dy < 1.0;
        // && has higher precedence than ||, so the second part only runs when reached is false.
        if (reached || a.b(c.h().l) && this.shouldTargetNextNodeInDirection(vec3d)) {
            c.a();
        }
        a(vec3d);
    }

    @SuppressWarnings("JavadocReference")
    private boolean shouldTargetNextNodeInDirection(Vec3D vec3d) {
        if (c.f() + 1 >= c.e()) {
            return false;
        }
        Vec3D nodePos = c.a(a);
        if (!vec3d.a(nodePos, 2.0)) {
            return false;
        }
        // A true result from a(vec3d, c.a(a), 0, 0, 0) is enough; otherwise the final test needs a
        // positive result from b over the two vectors made by d from nodePos.
        if (a(vec3d, c.a(a), 0, 0, 0)) {
            return true;
        }
        Vec3D vec3d2 = c.a(a, c.f() + 1);
        Vec3D vec3d3 = vec3d2.d(nodePos);
        Vec3D vec3d4 = vec3d.d(nodePos);
        return vec3d3.b(vec3d4) > 0.0;
    }
}
