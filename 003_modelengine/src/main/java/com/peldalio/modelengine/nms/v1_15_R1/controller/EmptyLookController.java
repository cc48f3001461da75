/*
 * Replaces a mob's look controller with one whose every method ignores its arguments and either
 * does nothing or returns false or zero, so no target passed through these calls is stored.
 */
package com.peldalio.modelengine.nms.v1_15_R1.controller;

import net.minecraft.server.v1_15_R1.ControllerLook;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.Vec3D;

public class EmptyLookController extends ControllerLook {

    /**
     * Hands the entity to the parent constructor and adds no state of its own.
     */
    public EmptyLookController(EntityInsentient ent) {
        super(ent);
    }

    /**
     * Each of these overloads discards its coordinates, entity and speeds.
     */
    public void a(Vec3D vec3d) {}

    public void a(Entity entity, float yawSpeed, float pitchSpeed) {}

    public void a(double x, double y, double z) {}

    public void a(double x, double y, double z, float yawSpeed, float pitchSpeed) {}

    public void a() {}

    /**
     * These queries report false or zero whatever the prior calls were.
     */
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

    /**
     * Returns 0 for any input, so from=10, to=20, max=5 still gives 0.
     */
    protected float a(float from, float to, float max) {
        return 0;
    }
}
