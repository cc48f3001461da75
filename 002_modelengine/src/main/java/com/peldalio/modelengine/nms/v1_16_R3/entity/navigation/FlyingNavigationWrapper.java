/*
 * Extends NavigationFlying with two changes. a(PathEntity, double) scans a new path for the node
 * nearest the point a.locX(), a.locY(), a.locZ() and hands that index to newPath.c before super
 * takes the path. l() decides when c.a() is called, using a reach test based on width plus a
 * direction test. The constructor builds on entity.world and passes values read from oldNav
 * through r() and q() into this instance.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.navigation;

import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.NavigationFlying;
import net.minecraft.server.v1_16_R3.PathEntity;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.jetbrains.annotations.Nullable;

public class FlyingNavigationWrapper extends NavigationFlying {

    public FlyingNavigationWrapper(EntityInsentient entity, NavigationFlying oldNav) {
        super(entity, entity.world);
        d(oldNav.r());
        a(oldNav.q().d());
        b(oldNav.q().c());
    }

    // Starts a new path at the node closest to the mob instead of its first node.
    @Override
    public boolean a(@Nullable PathEntity newPath, double speed) {
        // Skipped for a null path and whenever newPath.a(c) is true; super.a runs in every case.
        if (newPath != null && !newPath.a(c)) {
            int closestNode = newPath.f();
            double distanceSqr = getNodeDistanceSquared(newPath.a(a));
            // The strict < keeps the earlier index on ties: squared distances 9, 4, 4, 16 from
            // index 0 pick index 1.
            for (int i = closestNode + 1; i < newPath.e(); i++) {
                double temp = getNodeDistanceSquared(newPath.a(a, i));
                if (temp < distanceSqr) {
                    distanceSqr = temp;
                    closestNode = i;
                }
            }
            newPath.c(closestNode);
        }
        return super.a(newPath, speed);
    }

    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.x - a.locX();
        double y = pos.y - a.locY();
        double z = pos.z - a.locZ();
        // A squared distance needs no square root and keeps the same ordering; an offset of (3, 4,
        // 0) gives 25.
        return x * x  + y * y + z * z;
    }

    // Advances to the next node once the current one is reached or already passed.
    protected void l() {
        Vec3D mobPosition = b();
        // Radius from width: 0.6 gives 0.75 - 0.3 = 0.45 and 1.4 gives 0.7. Just above 0.75 it
        // drops, so 0.76 gives 0.38.
        l = (a.getWidth() > 0.75F ? a.getWidth() / 2.0F : 0.75F - a.getWidth() / 2.0F);
        Vec3D targetNodePosition = c.a(a);
        double distX = Math.abs(a.locX() - targetNodePosition.x);
        double distY = Math.abs(a.locY() - targetNodePosition.y);
        double distZ = Math.abs(a.locZ() - targetNodePosition.z);
        boolean hasArrivedNode = distX < l && distZ < l && distY < 1.0D;
        // && binds tighter than ||, so a.b(...) and the direction test run only when the node is
        // not within l on x and z and within 1.0 on y.
        boolean canAdvance = hasArrivedNode || a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition);
        if (canAdvance) {
            c.a();
        }
        // Runs whether or not c.a() advanced the node.
        a(mobPosition);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D mobPosition) {
        // When f() + 1 reaches e() there is no later node to move on to.
        if (c.f() + 1 >= c.e()) {
            return false;
        }
        Vec3D targetNodePosition = c.a(a);
        if (!mobPosition.a(targetNodePosition, 2.0)) {
            return false;
        }
        if (a(mobPosition, c.a(a), 0, 0, 0)) {
            return true;
        }
        Vec3D nextNodePosition = c.a(a, c.f() + 1);
        Vec3D nextNodeDir = nextNodePosition.d(targetNodePosition);
        Vec3D mobDir = mobPosition.d(targetNodePosition);
        return nextNodeDir.b(mobDir) > 0.0;
    }
}
