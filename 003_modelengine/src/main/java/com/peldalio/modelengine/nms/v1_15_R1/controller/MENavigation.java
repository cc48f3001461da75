/*
 * Navigation subclass whose l() compares the entity's position with c.g(). If the entity is close
 * in X, Z and Y, it calls c.c(c.f() + 1) before calling a(vec3d).
 */
package com.peldalio.modelengine.nms.v1_15_R1.controller;

import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.Navigation;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.World;

public class MENavigation extends Navigation {

    public MENavigation(EntityInsentient entity, World world) {
        super(entity, world);
    }

    protected void l() {
        Vec3D vec3d = b();
        // Example: width 0.6 gives 0.75 - 0.3 = 0.45, and width 1.2 gives 0.6.
        this.l = this.a.getWidth() > 0.75F ? this.a.getWidth() / 2.0F : 0.75F - this.a.getWidth() / 2.0F;
        Vec3D position = c.g();
        // The offset is (int)(width+1)*0.5: width 0.6 gives 0.5, and width 2.5 gives (int)3.5*0.5
        // = 1.5.
        double deltaX = Math.abs(a.locX() - (position.getX() + (int) (a.getWidth() + 1.0F) * 0.5D));
        double deltaY = Math.abs(a.locY() - position.getY());
        double deltaZ = Math.abs(a.locZ() - (position.getZ() + (int) (a.getWidth() + 1.0F) * 0.5D));
        boolean withinDistance = deltaX < this.l && deltaZ < this.l && deltaY < 1.0D;
        if (withinDistance)
            this.c.c(this.c.f() + 1);
        this.a(vec3d);
    }
}
