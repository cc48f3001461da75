/*
 * Extends NavigationFlying. Every non-null path given to a is searched, from index f() onward, for
 * the node nearest to a.dr(), a.dt() and a.dx(). That index goes to path.c before super.a runs. k
 * is overridden to call c.a() on a close enough node, or when b(c.h().l) and
 * shouldTargetNextNodeInDirection both hold.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class FlyingNavigationWrapper extends NavigationFlying {
    public FlyingNavigationWrapper(EntityInsentient insentient, NavigationFlying oldNav) {
        // After super, oldNav.p(), oldNav.e() and oldNav.d() are passed to a, b and c, so this
        // instance starts with the values read from the navigation it replaces.
        super(insentient, insentient.dM());
        this.a(oldNav.p());
        this.b(oldNav.e());
        this.c(oldNav.d());
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speed) {
        // Start following the new path from the node closest to the mob
        if (path != null && !path.a(this.c)) {
            // The strict comparison keeps the lower index on ties: distances 9, 4, 4, 16 from f()
            // on pick f()+1. Earlier indices are never checked.
            int preferredOrigin = path.f();
            double closestDistance = this.getNodeDistanceSquared(path.a(this.a));

            for (int i = preferredOrigin + 1; i < path.e(); ++i) {
                double distance = this.getNodeDistanceSquared(path.a(this.a, i));
                if (distance < closestDistance) {
                    closestDistance = distance;
                    preferredOrigin = i;
                }
            }

            path.c(preferredOrigin);
        }

        // Called with the path even when it is null or the scan was skipped.
        return super.a(path, speed);
    }

    /**
     * Comparing squared distances gives the same order as real distances, without a square root.
     */
    private double getNodeDistanceSquared(Vec3D vec3D) {
        double dx = vec3D.c - this.a.dr();
        double dy = vec3D.d - this.a.dt();
        double dz = vec3D.e - this.a.dx();
        return dx * dx + dy * dy + dz * dz;
    }

    // Advances to the next node when the current one is reached or already passed
    protected void k() {
        Vec3D currentPosition = this.b();
        // Example: dg() 0.6 gives 0.45, and dg() 1.2 gives 0.6.
        this.l = this.a.dg() > 0.75F ? this.a.dg() / 2.0F : 0.75F - this.a.dg() / 2.0F;
        Vec3D nodePos = this.c.a(this.a);
        double dx = Math.abs(this.a.dr() - nodePos.c);
        double dy = Math.abs(this.a.dt() - nodePos.d);
        double dz = Math.abs(this.a.dx() - nodePos.e);
        // The c and e axes use tolerance l, while d uses a fixed 1.0.
        boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // && binds tighter than ||, so reached by itself advances the node.
        if (reached || b(this.c.h().l) && this.shouldTargetNextNodeInDirection(currentPosition)) {
            this.c.a();
        }

        // Called on every k, whether or not c.a() ran.
        this.b(currentPosition);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D other) {
        // Returns false when f()+1 is not below e(), the bound that the search in a also stops at.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        } else {
            Vec3D nodePos = this.c.a(this.a);
            // The remaining checks run only when other.a(nodePos, 2.0d) holds.
            if (!other.a(nodePos, 2.0d)) {
                return false;
            } else if (this.a(other, this.c.a(this.a))) {
                return true;
            } else {
                Vec3D nextPos = this.c.a(this.a, this.c.f() + 1).d(nodePos);
                Vec3D currentPos = other.d(nodePos);
                // True only when b of nextPos and currentPos, both built with d from nodePos, is
                // positive.
                return nextPos.b(currentPos) > 0.0;
            }
        }
    }
}
