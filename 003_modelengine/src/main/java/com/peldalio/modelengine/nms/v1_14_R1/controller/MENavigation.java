/*
 * Ground navigation whose path-following step treats the current path point as reached using a
 * tolerance scaled to the mob's width.
 */
package com.peldalio.modelengine.nms.v1_14_R1.controller;

import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.Navigation;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.World;

public class MENavigation extends Navigation {
    public MENavigation(EntityInsentient entity, World world) {
        super(entity, world);
    }

    @Override
    protected void m() {
        Vec3D position = b();
        // Example: width 0.6 gives l = 0.75 - 0.3 = 0.45 and extWidth = (int)1.6 * 0.5 = 0.5,
        // while width 2.0 gives l = 1.0 and extWidth = (int)3.0 * 0.5 = 1.5.
        this.l = a.getWidth() > 0.75F ? a.getWidth() / 2.0F : 0.75F - a.getWidth() / 2.0F;
        Vec3D nextPoint = this.c.g();
        double extWidth = (int)(a.getWidth() + 1.0F) * 0.5D;
        double deltaX = Math.abs(a.locX - (nextPoint.getX() + extWidth));
        double deltaY = Math.abs(a.locY - nextPoint.getY());
        double deltaZ = Math.abs(a.locZ - (nextPoint.getZ() + extWidth));
        // The point counts as reached only within l on both x and z and under one block
        // vertically.
        boolean atStep = deltaX < this.l && deltaZ < this.l && deltaY < 1.0D;

        if (atStep) {
            // Advance to next step in path
            this.c.c(this.c.f() + 1);
        }

        this.a(position);
    }
}
