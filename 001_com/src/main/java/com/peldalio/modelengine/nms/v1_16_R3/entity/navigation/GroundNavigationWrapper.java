/*
 * Extends the server's ground navigation with the same two changes as the other wrappers. A path
 * given to a(path, speed) is moved to its node closest to the entity before the parent handles it.
 * l() decides, from the entity's width and its distance to the node from c.a(a), whether to call
 * c.a().
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.navigation;

import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.PathEntity;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.jetbrains.annotations.Nullable;

// Makes paths continue from the nearest node instead of the stored index
public class GroundNavigationWrapper extends Navigation {

    /**
     * Unlike the flying wrapper, the third value read from the given navigation goes to q().a(...)
     * on this instance, not to b(...).
     */
    public GroundNavigationWrapper(EntityInsentient insentient, Navigation navigation) {
        super(insentient, insentient.world);
        d(navigation.r());
        a(navigation.q().d());
        q().a(navigation.q().c());
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Null paths, or paths where path.a(c) holds, reach super unchanged. Only nodes after
        // path.f() are checked, and on equal distance the earlier node is kept; squared distances
        // 5, 5, 2 from index 0 end at index 2.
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
     * Compares squared lengths only; an offset of (1, 2, 2) gives 9.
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
        // The half-width is used for entities wider than 0.75; narrower ones get 0.75 minus the
        // half-width, so width 0.5 gives 0.5.
        l = a.getWidth() > 0.75f ? a.getWidth() / 2.0f : 0.75f - a.getWidth() / 2.0f;
        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.locX() - nodePos.x);
        double dy = Math.abs(a.locY() - nodePos.y);
        double dz = Math.abs(a.locZ() - nodePos.z);
        // The vertical test uses a fixed limit of 1.0, independent of width.
        boolean reached = dx < l && dz < l && dy < 1.0;
        // This parses as reached || (a.b(...) && direction check), so the check is skipped whenever
        // reached is true.
        if (reached || a.b(c.h().l) && this.shouldTargetNextNodeInDirection(vec3d)) {
            c.a();
        }
        a(vec3d);
    }

    @SuppressWarnings("JavadocReference")
    private boolean shouldTargetNextNodeInDirection(Vec3D vec3d) {
        // The last node in the path never passes this check.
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
