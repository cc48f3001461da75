/*
 * Extends the server's wall-climbing navigation. Any non-null path given to a(path, speed) first
 * has its index set to the node nearest the entity, searching only forward. l() is replaced with a
 * width-based nearness test that calls c.a() when met, or when shouldTargetNextNodeInDirection
 * allows it, and then always calls a(vec3d).
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.navigation;

import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.NavigationSpider;
import net.minecraft.server.v1_16_R3.PathEntity;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.jetbrains.annotations.Nullable;

// Makes paths continue from the nearest node instead of the stored index
public class WallClimberNavigationWrapper extends NavigationSpider {

    /**
     * Creates a new navigation for the same entity and world, then forwards spider.r() to d and
     * the two q() results to a and q().a.
     */
    public WallClimberNavigationWrapper(EntityInsentient insentient, NavigationSpider spider) {
        super(insentient, insentient.world);
        d(spider.r());
        a(spider.q().d());
        q().a(spider.q().c());
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Example: path.f() = 1 with squared distances 16, 9, 25 for nodes 1 to 3 stops at index
        // 2; a node farther away never replaces a closer one.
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
     * Squared distance from the entity's location to node; (2, 0, 1) gives 5.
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
        // A width of exactly 0.75 takes the second branch: 0.75 - 0.375 = 0.375.
        l = a.getWidth() > 0.75f ? a.getWidth() / 2.0f : 0.75f - a.getWidth() / 2.0f;
        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.locX() - nodePos.x);
        double dy = Math.abs(a.locY() - nodePos.y);
        double dz = Math.abs(a.locZ() - nodePos.z);
        boolean reached = dx < l && dz < l && dy < 1.0;
        // Because && binds before ||, shouldTargetNextNodeInDirection is called only when reached is
        // false and a.b(...) is true.
        if (reached || a.b(c.h().l) && this.shouldTargetNextNodeInDirection(vec3d)) {
            c.a();
        }
        a(vec3d);
    }

    @SuppressWarnings("JavadocReference")
    private boolean shouldTargetNextNodeInDirection(Vec3D vec3d) {
        // With no node after c.f(), there is nothing to target, so the check fails at once.
        if (c.f() + 1 >= c.e()) {
            return false;
        }
        Vec3D nodePos = c.a(a);
        // Returns false unless vec3d.a(nodePos, 2.0) holds.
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
