/*
 * Subclasses AmphibiousPathNavigation and overrides how a path is accepted, how nodes advance, and
 * a(BlockPosition). When a path is accepted, its index is first moved to the entry whose Vec3D
 * lies nearest the values read from this.a, and then the path is handed to super. k() uses its own
 * distance thresholds to decide when to call this.c.a(). The navigation passed to the constructor
 * is kept and answers a(BlockPosition), so that check follows the old instance.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.navigation;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class AmphibiousNavigationWrapper extends AmphibiousPathNavigation {

    private final AmphibiousPathNavigation oldNav;

    public AmphibiousNavigationWrapper(EntityInsentient entity, AmphibiousPathNavigation oldNav) {
        super(entity, entity.dI());
        this.oldNav = oldNav;
        // Only q() is copied from oldNav into this instance; other settings of oldNav are not
        // carried over.
        this.a(oldNav.q());
    }

    // Starts a new path at the node closest to the mob instead of its first node.
    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // The search runs only for a non-null path whose a(this.c) is false; any other path
        // reaches super unchanged. The strict < keeps the earlier index on ties: squared distances
        // 9, 4, 4, 16 starting at index 0 select index 1.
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
     * The squared distance is enough because results are only compared, so no square root is
     * taken.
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
        // Threshold example: dd() = 0.6 gives 0.75 - 0.3 = 0.45, and dd() = 1.4 gives 0.7. The
        // vertical test below uses a fixed 1.0 instead.
        this.l = this.a.dd() > 0.75F ? this.a.dd() / 2.0F : 0.75F - this.a.dd() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dn() - nodePos.c);
        double dy = Math.abs(this.a.dp() - nodePos.d);
        double dz = Math.abs(this.a.dt() - nodePos.e);
        boolean reached = dx < this.l && dz < this.l && dy < 1.0D;

        // && binds tighter than ||, so shouldTargetNextNodeInDirection runs only when the node is
        // not reached and b(this.c.h().l) is true. this.b(mobPos) below runs on every call either
        // way.
        if (reached || this.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(mobPos)) {
            this.c.a();
        }

        this.b(mobPos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D vec) {
        // Returns false early when c.f() + 1 is not below c.e(), which keeps the later lookup at
        // f() + 1 inside the range that a() iterates.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D nodePos = this.c.a(this.a);
            if (!vec.a(nodePos, 2.0D)) {
                return false;
            } else if (this.a(vec, this.c.a(this.a))) {
                return true;
            } else {
                // At this point the result is the sign of b between the two vectors that d forms
                // against nodePos, and zero counts as false.
                Vec3D nextNodePos = this.c.a(this.a, this.c.f() + 1);
                Vec3D nodeDirection = nextNodePos.d(nodePos);
                Vec3D mobDirection = vec.d(nodePos);
                return nodeDirection.b(mobDirection) > 0.0D;
            }
        }
    }

    @Override
    public boolean a(BlockPosition pos) {
        return this.oldNav.a(pos);
    }
}
