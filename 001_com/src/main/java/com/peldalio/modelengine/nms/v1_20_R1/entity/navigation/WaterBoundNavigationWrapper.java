/*
 * Subclasses NavigationGuardian and overrides how a path is accepted and how nodes advance. When a
 * path arrives, its index is moved to the entry whose Vec3D is nearest the values read from this.a
 * before super receives it. k() applies its own thresholds to decide when this.c.a() is called.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {

    public WaterBoundNavigationWrapper(EntityInsentient entityinsentient) {
        // Unlike the other wrappers, this constructor copies no settings from an earlier
        // navigation; it only passes dI() to super.
        super(entityinsentient, entityinsentient.dI());
    }

    // Starts a new path at the node closest to the mob instead of its first node.
    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // A null path, or one whose a(this.c) is true, goes to super unchanged. Ties keep the
        // earlier index: 9, 4, 4, 16 from index 0 yield index 1.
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
     * Returns the squared distance with no square root, since the value is only used in
     * comparisons.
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
        // Example: dd() = 0.6 gives l = 0.45, and dd() = 1.4 gives l = 0.7. dy is always checked
        // against 1.0.
        this.l = this.a.dd() > 0.75F ? this.a.dd() / 2.0F : 0.75F - this.a.dd() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dn() - nodePos.c);
        double dy = Math.abs(this.a.dp() - nodePos.d);
        double dz = Math.abs(this.a.dt() - nodePos.e);
        boolean reached = dx < this.l && dz < this.l && dy < 1.0D;

        // The && operator binds tighter than ||, so the direction check runs only when the node is
        // not reached and b(this.c.h().l) is true. this.b(mobPos) runs on each call.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(mobPos)) {
            this.c.a();
        }

        this.b(mobPos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // Returns false when c.f() + 1 is not below c.e(), which keeps the later lookup at f() + 1
        // within that bound.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D nodePos = this.c.a(this.a);
            if (!vec.a(nodePos, 2.0D)) {
                return false;
            } else if (this.a(vec, this.c.a(this.a))) {
                return true;
            } else {
                // At this point the result is whether b between the two vectors that d forms
                // against nodePos is above zero; exactly zero gives false.
                Vec3D nextNodePos = this.c.a(this.a, this.c.f() + 1);
                Vec3D nodeDirection = nextNodePos.d(nodePos);
                Vec3D mobDirection = vec.d(nodePos);
                return nodeDirection.b(mobDirection) > 0.0D;
            }
        }
    }
}
