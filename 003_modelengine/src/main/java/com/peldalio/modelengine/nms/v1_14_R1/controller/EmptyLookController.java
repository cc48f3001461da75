/*
 * Gives an insentient entity a look controller whose overrides all do nothing: the void overloads
 * ignore their arguments, and the value methods return only false or zero.
 */
package com.peldalio.modelengine.nms.v1_14_R1.controller;

import net.minecraft.server.v1_14_R1.ControllerLook;
import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.Vec3D;

public class EmptyLookController extends ControllerLook {

    /**
     * Only the superclass constructor runs, and no fields are added here.
     */
    public EmptyLookController(EntityInsentient entitylivingIn) {
        super(entitylivingIn);
    }

    @Override
    public void a(Vec3D vec) {

    }

    @Override
    public void a(Entity entity, float yawSpeed, float pitchSpeed) {

    }

    @Override
    public void a(double x, double y, double z) {

    }

    @Override
    public void a(double x, double y, double z, float yawSpeed, float pitchSpeed) {

    }

    @Override
    public void a() {

    }

    @Override
    protected boolean b() {
        return false;
    }

    /**
     * Always returns false, because the overloads above throw away every target they are given.
     */
    @Override
    public boolean c() {
        return false;
    }

    @Override
    public double d() {
        return 0D;
    }

    @Override
    public double e() {
        return 0D;
    }

    @Override
    public double f() {
        return 0D;
    }

    @Override
    protected float g() {
        return 0F;
    }

    @Override
    protected float h() {
        return 0F;
    }

    /**
     * Returns zero for any from, to and max.
     */
    @Override
    protected float a(float from, float to, float max) {
        return 0F;
    }
}
