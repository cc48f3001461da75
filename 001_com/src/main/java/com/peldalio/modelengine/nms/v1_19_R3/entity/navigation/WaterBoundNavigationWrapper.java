/*
 * Extends NavigationGuardian so that a path that differs from c starts at its nearest entry, and k
 * advances on a margin check or a direction test. The constructor builds only the base class from
 * mob and mob.H and copies nothing from an earlier navigation. The index choice relies on
 * getNodeDistanceSquared, and the direction test in shouldTargetNextNodeInDirection runs only when
 * b(...) on the current entry's field l is true.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {

    public WaterBoundNavigationWrapper(EntityInsentient mob) {
        super(mob, mob.H);
    }

    @Override
    public boolean a(@Nullable PathEntity path, double speedModifier) {

        // For a new path, continue from the closest remaining node
        if (path != null && !path.a(c)) {
            int start = path.f();
            double distance = getNodeDistanceSquared(path.a(a));
            // From path.f()+1 up to path.e()-1, taking only strictly smaller distances, so 9, 4,
            // 4, 6 from index 0 gives start 1.
            for (int i = start + 1; i < path.e(); i++) {
                double distance2 = getNodeDistanceSquared(path.a(a, i));
                if (distance2 < distance) {
                    distance = distance2;
                    start = i;
                }
            }
            path.c(start);
        }

        return super.a(path, speedModifier);
    }

    private double getNodeDistanceSquared(Vec3D pos) {
        double x = pos.c - a.dl();
        double y = pos.d - a.dn();
        double z = pos.e - a.dr();
        return x * x + y * y + z * z;
    }

    // Advances to the next node when close enough or when it can be reached directly
    protected void k() {
        Vec3D tempPos = b();
        // Above 0.75 the margin is dc/2, for example 1.2 gives 0.6; at or below it is 0.75 - dc/2,
        // for example 0.6 gives 0.45.
        l = a.dc() > 0.75F ? a.dc() / 2F : 0.75F - a.dc() / 2F;

        Vec3D nextPos = c.a(a);
        double dx = Math.abs(a.dl() - nextPos.c);
        double dy = Math.abs(a.dn() - nextPos.d);
        double dz = Math.abs(a.dr() - nextPos.e);

        // x and z must each be under l, and y under 1.
        boolean reached = dx < l && dz < l && dy < 1;

        // && binds before ||, so reached alone is enough to advance.
        if (reached || b(c.h().l) && shouldTargetNextNodeInDirection(tempPos))
            c.a();

        // Passes the value read from b() at the start back to b(...).
        b(tempPos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3D tempPos) {
        // False if index c.f() is the last entry.
        if (c.f() + 1 >= c.e())
            return false;

        Vec3D currentPos = c.a(a);
        // Needs tempPos.a(currentPos, 2), and returns true early when a(tempPos, c.a(a)) holds.
        if (!tempPos.a(currentPos, 2))
            return false;

        if (a(tempPos, c.a(a)))
            return true;

        Vec3D nextPos = c.a(a, c.f() + 1);
        Vec3D dir = nextPos.d(currentPos);
        Vec3D norm = tempPos.d(currentPos);
        // Remaining case: positive dir.b(norm), where dir and norm come from nextPos and tempPos
        // via d(currentPos).
        return dir.b(norm) > 0;
    }
}
