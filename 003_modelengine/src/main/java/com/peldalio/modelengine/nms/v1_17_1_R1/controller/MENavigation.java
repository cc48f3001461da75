/*
 * Navigation subclass whose l() override recomputes the threshold l from the mob's width on each
 * call. It calls a() on the current path c when its own test passes. The test passes when the mob
 * is near the next node's block. It also passes when b holds for that node's h().l and the path
 * shape favours moving on.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.controller;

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
        // Width 0.6 gives 0.75 - 0.3 = 0.45, and width 1.4 gives 0.7.
        this.l = this.a.getWidth() > 0.75f ? this.a.getWidth() / 2.0f : 0.75f - this.a.getWidth() / 2.0f;
        if (this.c != null && this.retestNewLocation()) {
            this.c.a();
        }
        this.a(currentLocation);
    }
    
    private boolean retestNewLocation() {
        if (this.c != null && !this.c.c()) {
            BaseBlockPosition nextNodeLocation = this.c.g();
            // Width 0.6 truncates 1.6 to 1, giving offset 0.5, the block centre. Width 2.0 gives
            // 1.5.
            double offset = (int)(this.a.getWidth() + 1.0f) * 0.5;
            double deltaX = Math.abs(this.a.locX() - (nextNodeLocation.getX() + offset));
            double deltaY = Math.abs(this.a.locY() - nextNodeLocation.getY());
            double deltaZ = Math.abs(this.a.locZ() - (nextNodeLocation.getZ() + offset));
            boolean withinDistance = deltaX < this.l && deltaZ < this.l && deltaY < 1.0;
            boolean isSafe = this.a.b(this.c.h().l);
            boolean shouldTargetNextNode = this.shouldTargetNextNode(this.b());
            return withinDistance || isSafe && shouldTargetNextNode;
        }
        return false;
    }

    private boolean shouldTargetNextNode(Vec3D currentLocation) {
        // Needs a node after the current index. The result is true only when
        // currentLocation.a(nodeVec, 2.0) holds and b of nodeToNext and nodeToCurrent is positive.
        if (this.c != null && this.c.f() + 1 < this.c.e()) {
            Vec3D nodeVec = Vec3D.c(this.c.g());
            if (!currentLocation.a(nodeVec, 2.0)) {
                return false;
            }
            Vec3D nextNodeVec = Vec3D.c(this.c.d(this.c.f() + 1));
            Vec3D nodeToNext = nextNodeVec.d(nodeVec);
            Vec3D nodeToCurrent = currentLocation.d(nodeVec);
            return nodeToNext.b(nodeToCurrent) > 0.0;
        }
        return false;
    }
}
