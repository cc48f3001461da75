package com.peldalio.modelengine.nms.v1_18_R1.controller;

import net.minecraft.core.BaseBlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

public class MENavigation extends Navigation {

    public MENavigation(EntityInsentient ent, World world) {
        super(ent, world);
    }

    @Override
    protected void l() {
        Vec3D currentLocation = b();
        // For example, cT() 1.0 gives 0.5, and 0.6 gives 0.75 − 0.3 = 0.45. At 0.75 both branches
        // give 0.375, so the value is continuous.
        l = a.cT() > 0.75F ? a.cT() / 2.0F : 0.75F - a.cT() / 2.0F;
        if (c != null && retestNewLocation()) {
            c.a();
        }
        // Passes on the position sampled before the check, not a fresh b().
        b(currentLocation);
    }

    private boolean retestNewLocation() {
        // Do not test new location if next node does not exists
        if (c == null || c.c())
            return false;

        BaseBlockPosition nextNodeLocation = c.g();
        // The value is truncated before halving. For example, cT() 0.6 gives (int)1.6 × 0.5 = 0.5,
        // and 1.4 gives 1.0.
        double offset = (int) (a.cT() + 1.0F) * 0.5;

        // The more accurate node location check
        double deltaX = Math.abs(a.dc() - (nextNodeLocation.u() + offset));
        double deltaY = Math.abs(a.de() - nextNodeLocation.v());
        double deltaZ = Math.abs(a.di() - (nextNodeLocation.w() + offset));
        boolean withinDistance = deltaX < l && deltaZ < l && deltaY < 1D;

        // Let the original navigator check for the node location
        boolean isSafe = a.b(c.h().l);

        boolean shouldTargetNextNode = shouldTargetNextNode(b());

        // && binds tighter than ||. Being close enough alone advances the path; otherwise both the
        // safety test and the overshoot test must hold.
        return withinDistance || isSafe && shouldTargetNextNode;
    }

    /**
     * Checks whether the position lies past the next node along the path direction.
     */
    private boolean shouldTargetNextNode(Vec3D position) {
        // Needs at least one node after the next one, or there is no direction to compare against.
        if (c == null || c.f() + 1 >= c.e())
            return false;

        // Current path
        Vec3D nextNode = Vec3D.c(c.g());

        if (!position.a(nextNode, 2.0D))
            return false;

        // Next path
        Vec3D followingNode = Vec3D.c(c.d(c.f() + 1));

        // Path direction
        Vec3D nodeDirection = followingNode.d(nextNode);

        // Offsets of mob
        Vec3D positionOffset = position.d(nextNode);

        // Take the 'dots' and compare it
        return nodeDirection.b(positionOffset) > 0.0D;
    }
}
