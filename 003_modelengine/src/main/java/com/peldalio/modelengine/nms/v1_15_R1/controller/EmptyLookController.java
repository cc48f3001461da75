package com.peldalio.modelengine.nms.v1_15_R1.controller;

import net.minecraft.server.v1_15_R1.ControllerLook;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.Vec3D;

/**
 * Every override does nothing or returns false or zero, so while this is installed the entity's
 * look handling neither turns it nor reports a target.
 */
public class EmptyLookController extends ControllerLook {

    public EmptyLookController(EntityInsentient ent) {
        super(ent);
    }

    public void a(Vec3D vec3d) {}

    public void a(Entity entity, float f, float f2) {}

    public void a(double v0, double v1, double v2) {}

    public void a(double v0, double v1, double v2, float v3, float v4) {}

    public void a() {}

    protected boolean b() {
        return false;
    }

    public boolean c() {
        return false;
    }

    public double d() {
        return 0;
    }

    public double e() {
        return 0;
    }

    public double f() {
        return 0;
    }

    protected float g() {
        return 0;
    }

    protected float h() {
        return 0;
    }

    protected float a(float f, float f1, float f2) {
        return 0;
    }
}
