/*
 * Extends AmphibiousPathNavigation so that, before a path is followed, its index jumps to the
 * nearest node at or after its current one. In k(), the next node is chosen with a box test sized
 * from a.cW() plus shouldTargetNextNodeInDirection. The replaced navigation is kept, and
 * a(BlockPosition) is answered from it.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class AmphibiousNavigationWrapper extends AmphibiousPathNavigation {

    /**
     * The replaced navigation; only a(BlockPosition) reads it.
     */
    private final AmphibiousPathNavigation oldNav;

    public AmphibiousNavigationWrapper(EntityInsentient insentient, AmphibiousPathNavigation oldNav) {
        super(insentient, insentient.s);
        this.oldNav = oldNav;
        // Only oldNav.q() is carried over, passed to a(...).
        a(oldNav.q());
    }

    @Override
    public boolean a(@Nullable PathEntity entity, double speed) {
        // Skip ahead to the path node closest to the mob
        if (entity != null && !entity.a(c)) {
            // The scan starts at entity.f() and checks every later index below entity.e(). Strict
            // < keeps the earlier index on ties, so squared distances 9, 4, 4 from index 0 pick
            // index 1.
            int nearestIndex = entity.f();
            double nodeDistanceSquared = getNodeDistanceSquared(entity.a(a));
            for (int i = nearestIndex+1; i < entity.e(); i++) {
                double candidateDistanceSquared = getNodeDistanceSquared(entity.a(a, i));
                if (candidateDistanceSquared < nodeDistanceSquared) {
                    nodeDistanceSquared = candidateDistanceSquared;
                    nearestIndex = i;
                }
            }
            entity.c(nearestIndex);
        }
        return super.a(entity, speed);
    }

    private double getNodeDistanceSquared(Vec3D pos) {
        // Squared distance from pos to (a.df(), a.dh(), a.dl()). There is no square root, since
        // the value is only compared.
        double x = pos.c - a.df();
        double y = pos.d - a.dh();
        double z = pos.e - a.dl();
        return x*x + y*y + z*z;
    }

    protected void k() {

        Vec3D pos = b();
        // a.cW() = 1.4 gives 0.7, and 0.6 gives 0.45. Both branches give 0.375 at 0.75, the
        // smallest value l can take.
        this.l = a.cW() > 0.75f ? a.cW() / 2.0f : 0.75f - a.cW() / 2.0f;

        Vec3D nodePos = this.c.a(a);
        double dx = Math.abs(a.df() - nodePos.c);
        double dy = Math.abs(a.dh() - nodePos.d);
        double dz = Math.abs(a.dl() - nodePos.e);

        // With l = 0.45, offsets dx 0.3, dz 0.4, dy 0.9 count as close; dx 0.5 does not.
        boolean isClose = dx < l && dz < l && dy < 1.0;

        // && binds tighter than ||, so c.a() runs when close, or when a.b(c.h().l) and
        // shouldTargetNextNodeInDirection both hold; the latter is skipped when isClose is true.
        if (isClose || a.b(c.h().l) && this.shouldTargetNextNodeInDirection(pos)) {
            c.a();
        }

        // pos was read before c.a() could run and is passed back unchanged.
        b(pos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D pos) {
        // Keeps c.f() + 1 below c.e() before that index is read further down.
        if (c.f() + 1 >= c.e()) {
            return false;
        }
        Vec3D currentNode = c.a(a);
        if (!pos.a(currentNode, 2.0)) {
            return false;
        }
        if (this.a(pos, c.a(a))) {
            return true;
        }
        Vec3D pathDirection = c.a(a, c.f() + 1).d(currentNode);
        Vec3D offset = pos.d(currentNode);
        return pathDirection.b(offset) > 0.0;
    }

    @Override
    public boolean a(BlockPosition blockPos) {
        // Answered by oldNav rather than by this instance's inherited logic.
        return oldNav.a(blockPos);
    }
}
