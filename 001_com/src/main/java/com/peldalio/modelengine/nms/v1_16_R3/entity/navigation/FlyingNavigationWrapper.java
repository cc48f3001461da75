/*
 * Extends the server's flying navigation so that a path passed to a(path, speed) resumes from its
 * node nearest the entity. It also reimplements l(), which calls c.a() when the entity is close
 * enough to the node from c.a(a), or when the checks in shouldTargetNextNodeInDirection pass.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.navigation;

import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.NavigationFlying;
import net.minecraft.server.v1_16_R3.PathEntity;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.jetbrains.annotations.Nullable;

// Makes paths continue from the nearest node instead of the stored index
public class FlyingNavigationWrapper extends NavigationFlying {

    /**
     * Builds a fresh navigation for the same entity and world, then passes results read from the
     * given flying navigation to d, a and b on this instance.
     */
    public FlyingNavigationWrapper(EntityInsentient insentient, NavigationFlying flying) {
        super(insentient, insentient.world);
        d(flying.r());
        a(flying.q().d());
        b(flying.q().c());
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Skipped when path is null or path.a(c) is true. The scan runs only forward from
        // path.f(), and the strict < keeps the earlier node on ties. Example: path.f() = 2 with
        // squared distances 9, 4, 1, 6 for nodes 2 to 5 gives index 4.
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
     * Squared Euclidean distance; skipping the square root keeps the order of comparisons. An
     * offset of (3, 4, 0) gives 25.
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
        // Tolerance from width: 1.4 gives 0.7, and 0.6 gives 0.75 - 0.3 = 0.45.
        l = a.getWidth() > 0.75f ? a.getWidth() / 2.0f : 0.75f - a.getWidth() / 2.0f;
        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.locX() - nodePos.x);
        double dy = Math.abs(a.locY() - nodePos.y);
        double dz = Math.abs(a.locZ() - nodePos.z);
        boolean reached = dx < l && dz < l && dy < 1.0;
        // && binds tighter than ||, so the direction check runs only when reached is false and
        // a.b(...) holds.
        if (reached || a.b(c.h().l) && this.shouldTargetNextNodeInDirection(vec3d)) {
            c.a();
        }
        // Runs whether or not the node was advanced.
        a(vec3d);
    }

    @SuppressWarnings("JavadocReference")
    private boolean shouldTargetNextNodeInDirection(Vec3D vec3d) {
        // Returns false when no node follows the one at c.f().
        if (c.f() + 1 >= c.e()) {
            return false;
        }
        Vec3D nodePos = c.a(a);
        if (!vec3d.a(nodePos, 2.0)) {
            return false;
        }
        if (a(vec3d, c.a(a), 0, 0, 0)) {
            return true;
        }
        Vec3D vec3d2 = c.a(a, c.f() + 1);
        Vec3D vec3d3 = vec3d2.d(nodePos);
        Vec3D vec3d4 = vec3d.d(nodePos);
        return vec3d3.b(vec3d4) > 0.0;
    }
}
