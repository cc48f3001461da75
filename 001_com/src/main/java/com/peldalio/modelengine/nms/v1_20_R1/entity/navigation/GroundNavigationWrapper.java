/*
 * Subclasses Navigation and overrides how a path is accepted and how nodes advance. On acceptance,
 * the path's index is first moved to the entry whose Vec3D is nearest the values read from this.a,
 * and then super receives the path. k() uses its own horizontal threshold l and a fixed vertical
 * tolerance to decide when this.c.a() is called. Settings from the navigation passed in are copied
 * once, in the constructor.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class GroundNavigationWrapper extends Navigation {

    public GroundNavigationWrapper(EntityInsentient entityinsentient, Navigation nav) {
        super(entityinsentient, entityinsentient.dI());
        // Copies q(), f() and e() from nav into a, b and c; nav is not kept afterwards.
        this.a(nav.q());
        this.b(nav.f());
        this.c(nav.e());
    }

    // Starts a new path at the node closest to the mob instead of its first node.
    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Only a non-null path whose a(this.c) is false is re-indexed. The strict < means ties
        // keep the earlier index: distances 9, 4, 4, 16 from index 0 give index 1.
        if (path != null && !path.a(this.c)) {
            int index = path.f();
            double dist = this.getNodeDistanceSquared(path.a(this.a));

            for (int i = index + 1; i < path.e(); i++) {
                double next = this.getNodeDistanceSquared(path.a(this.a, i));
                if (next < dist) {
                    dist = next;
                    index = i;
                }
            }

            path.c(index);
        }

        return super.a(path, speed);
    }

    /**
     * Returns the squared distance without a square root, since callers only compare values.
     */
    private double getNodeDistanceSquared(Vec3D vec) {
        double x = vec.c - this.a.dn();
        double y = vec.d - this.a.dp();
        double z = vec.e - this.a.dt();
        return x * x + y * y + z * z;
    }

    // Advances to the next node once the current one is reached or can be skipped.
    protected void k() {
        Vec3D mobPos = this.b();
        // Example: dd() = 0.6 gives l = 0.45, and dd() = 1.4 gives l = 0.7. dy is checked against
        // 1.0 regardless.
        this.l = this.a.dd() > 0.75F ? this.a.dd() / 2.0F : 0.75F - this.a.dd() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dn() - nodePos.c);
        double dy = Math.abs(this.a.dp() - nodePos.d);
        double dz = Math.abs(this.a.dt() - nodePos.e);
        boolean reached = dx < this.l && dz < this.l && dy < 1.0D;

        // The && operator is evaluated before ||, so the direction check runs only when the node
        // is not reached and b(this.c.h().l) holds. this.b(mobPos) runs on every call.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(mobPos)) {
            this.c.a();
        }

        this.b(mobPos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // Returns false when c.f() + 1 is not below c.e(), which keeps the index f() + 1 used
        // further down inside that bound.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D nodePos = this.c.a(this.a);
            if (!vec.a(nodePos, 2.0D)) {
                return false;
            } else if (this.a(vec, this.c.a(this.a))) {
                return true;
            } else {
                // At this point the result is whether b of the two vectors that d forms against
                // nodePos is greater than zero; zero gives false.
                Vec3D nextNodePos = this.c.a(this.a, this.c.f() + 1);
                Vec3D nodeDirection = nextNodePos.d(nodePos);
                Vec3D mobDirection = vec.d(nodePos);
                return nodeDirection.b(mobDirection) > 0.0D;
            }
        }
    }
}
