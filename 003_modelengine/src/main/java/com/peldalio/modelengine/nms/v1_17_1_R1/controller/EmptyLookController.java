/*
 * Stands in for an entity's look controller with overrides that ignore their arguments and change
 * nothing: every void method has an empty body, and every query returns false, zero or an empty
 * Optional. None of these overrides reads or writes any field.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.controller;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.control.ControllerLook;
import net.minecraft.world.phys.Vec3D;

public class EmptyLookController extends ControllerLook {

    /**
     * The entity is only handed to the superclass constructor; nothing is stored here.
     */
    public EmptyLookController(EntityInsentient entitylivingexpanded) {
        super(entitylivingexpanded);
    }

    @Override
    public void a(Entity entity, float yaw, float pitch) {
    }

    @Override
    public void a(double x, double y, double z) {
    }

    @Override
    public void a(double x, double y, double z, float yaw, float pitch) {
    }

    @Override
    public void a(Vec3D vec3d) {

    }

    @Override
    public void a(Entity entity) {

    }

    @Override
    public void a() {

    }

    @Override
    protected void b() {
    }

    @Override
    protected boolean c() {
        return false;
    }

    @Override
    public boolean d() {
        return false;
    }

    @Override
    public double e() {
        return 0.0;
    }

    @Override
    public double f() {
        return 0.0;
    }

    @Override
    public double g() {
        return 0;
    }

    /**
     * Both Optional queries report no value, never a default number.
     */
    @Override
    protected Optional<Float> h() {
        return Optional.empty();
    }

    @Override
    protected Optional<Float> i() {
        return Optional.empty();
    }

    /**
     * Returns 0 whatever the inputs, so a(10, 90, 30) yields 0.
     */
    @Override
    protected float a(float from, float to, float max) {
        return 0;
    }
}
