/*
 * Replaces a Minecraft amphibious path navigation with a subclass that changes two things. First,
 * each new path skips ahead to the node nearest the mob before the parent accepts it. Second, node
 * advancement in k uses its own reach tolerance plus a look-ahead test. The block-position query
 * is delegated to the navigation being replaced.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class AmphibiousNavigationWrapper extends AmphibiousPathNavigation {

    private final AmphibiousPathNavigation oldNav;

    /**
     * Builds the parent with the mob and its entity.s. The value old.q() returns is carried over
     * through a, and the old navigation is kept for the delegated position check.
     */
    public AmphibiousNavigationWrapper(EntityInsentient entity, AmphibiousPathNavigation old) {
        super(entity, entity.s);
        oldNav = old;

        a(old.q());
    }

    @Override
    public boolean a(@Nullable PathEntity pathEntity, double speed) {
        if (pathEntity != null && !pathEntity.a(c)) {

            int nearest = pathEntity.f();
            double distance = getNodeDistanceSquared(pathEntity.a(a));
            for (int i = nearest + 1; i < pathEntity.e(); i++) {
                double dist = getNodeDistanceSquared(pathEntity.a(a, i));
                if (dist < distance) {
                    distance = dist;
                    nearest = i;
                }
            }

            pathEntity.c(nearest);
        }

        return super.a(pathEntity, speed);
    }

    /**
     * Squared distance is enough for the comparison, so no square root is taken.
     */
    private double getNodeDistanceSquared(Vec3D vector) {
        double x = vector.c - a.dg();
        double y = vector.d - a.di();
        double z = vector.e - a.dm();

        return x * x + y * y + z * z;
    }

    // Advances to the next path node once the entity is close enough to the current one
    protected void k() {
        Vec3D vector3d = this.b();
        // The tolerance for cX() = 0.6 is 0.75 - 0.3 = 0.45, and for cX() = 2.0 it is 1.0.
        this.l = (this.a.cX() > 0.75F ? this.a.cX() / 2.0F : 0.75F - this.a.cX() / 2.0F);
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dg() - nodePos.c);
        double dy = Math.abs(this.a.di() - nodePos.d);
        double dz = Math.abs(this.a.dm() - nodePos.e);
        boolean reached = dx < this.l && dz < this.l && dy < 1.0D;
        // Reads as reached || (b(...) && shouldTargetNextNodeInDirection(...)), so the direction
        // check runs only when reached is false.
        if (reached || this.a.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(vector3d)) {
            this.c.a();
        }

        // Runs on every tick, whether or not a node was advanced.
        this.b(vector3d);
    }

    /**
     * Returns false when no node follows the current one or when position.a fails with 2.0.
     * Otherwise the test of this.a decides, and as a last resort b compares the two d-derived
     * vectors against zero.
     */
    private boolean shouldTargetNextNodeInDirection(Vec3D pPositionVec) {
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D vector3d = this.c.a(this.a);
            if (!pPositionVec.a(vector3d, 2.0D)) {
                return false;
            } else if (this.a(pPositionVec, this.c.a(this.a))) {
                return true;
            } else {
                Vec3D nextNodePos = this.c.a(this.a, this.c.f() + 1);
                Vec3D vector3d2 = nextNodePos.d(vector3d);
                Vec3D vector3d3 = pPositionVec.d(vector3d);
                return vector3d2.b(vector3d3) > 0.0D;
            }
        }
    }

    @Override
    public boolean a(BlockPosition position) {
        return this.oldNav.a(position);
    }
}
