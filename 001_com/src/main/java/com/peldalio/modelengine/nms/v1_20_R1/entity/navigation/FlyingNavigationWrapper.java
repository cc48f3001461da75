/*
 * Subclasses NavigationFlying and overrides how a path is accepted and how nodes advance. Before
 * super takes a path, the path's index is moved to the entry whose Vec3D is nearest the values
 * read from this.a. k() then applies its own thresholds to decide when this.c.a() is called. The
 * settings copied from the given navigation are taken only once, in the constructor.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class FlyingNavigationWrapper extends NavigationFlying {

    public FlyingNavigationWrapper(EntityInsentient entityinsentient, NavigationFlying nav) {
        super(entityinsentient, entityinsentient.dI());
        // Copies q(), e() and d() from nav into a, b and c; nav itself is not kept.
        this.a(nav.q());
        this.b(nav.e());
        this.c(nav.d());
    }

    // Starts a new path at the node closest to the mob instead of its first node.
    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // A null path, or one whose a(this.c) is true, goes to super untouched. Ties keep the
        // earlier index: distances 9, 4, 4, 16 from index 0 pick index 1.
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
     * Results are only compared, so the squared distance is returned and no square root is taken.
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
        // Example: dd() = 0.6 gives l = 0.45, and dd() = 1.4 gives 0.7. The vertical tolerance
        // stays fixed at 1.0.
        this.l = this.a.dd() > 0.75F ? this.a.dd() / 2.0F : 0.75F - this.a.dd() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dn() - nodePos.c);
        double dy = Math.abs(this.a.dp() - nodePos.d);
        double dz = Math.abs(this.a.dt() - nodePos.e);
        boolean reached = dx < this.l && dz < this.l && dy < 1.0D;

        // Because && binds tighter than ||, the direction check runs only when the node is not
        // reached and b(this.c.h().l) is true. this.b(mobPos) always runs afterwards.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(mobPos)) {
            this.c.a();
        }

        this.b(mobPos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // Returns false when c.f() + 1 is not below c.e(), so the lookup at f() + 1 further down
        // never goes beyond that bound.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D nodePos = this.c.a(this.a);
            if (!vec.a(nodePos, 2.0D)) {
                return false;
            } else if (this.a(vec, this.c.a(this.a))) {
                return true;
            } else {
                // At this point the answer is whether b of the two d-vectors taken against nodePos
                // is strictly positive.
                Vec3D nextNodePos = this.c.a(this.a, this.c.f() + 1);
                Vec3D nodeDirection = nextNodePos.d(nodePos);
                Vec3D mobDirection = vec.d(nodePos);
                return nodeDirection.b(mobDirection) > 0.0D;
            }
        }
    }
}
