/*
 * Wraps a mob's existing look controller. The constructor keeps the controller returned by
 * mob.z(), then writes this object into the mob's field bN by reflection. Most overrides forward
 * to the kept controller. Only the no-argument a() differs: while the controlled flag is set and
 * the mount handler has a MountController for the current driver, that controller gets this
 * wrapper and the model and turns the mob through look, setPitch and setYaw; otherwise the kept
 * controller runs.
 */
package com.peldalio.modelengine.nms.v1_18_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import lombok.Getter;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.control.ControllerLook;
import net.minecraft.world.phys.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    /**
     * Read before the reflective write below, and the target of every forwarded call.
     */
    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    @Getter
    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();
        this.originalLookController = mob.z();

        try {
            // If access fails the stack trace is printed and construction still finishes.
            FieldUtils.getField(EntityInsentient.class, "bN").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Vec3D vec3d) {
        originalLookController.a(vec3d);
    }

    @Override
    public void a(Entity entity) {
        originalLookController.a(entity);
    }

    @Override
    public void a(Entity entity, float yawSpeed, float pitchSpeed) {
        originalLookController.a(entity, yawSpeed, pitchSpeed);
    }

    @Override
    public void a(double x, double y, double z) {
        originalLookController.a(x, y, z);
    }

    @Override
    public void a(double x, double y, double z, float yawSpeed, float pitchSpeed) {
        originalLookController.a(x, y, z, yawSpeed, pitchSpeed);
    }

    @Override
    public void a() {
        if (isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // Controlled, but no controller for the driver: fall back to the kept controller.
            if (controller == null) {
                originalLookController.a();
                return;
            }
            controller.updateDirection(this, model);
        } else
            originalLookController.a();
    }

    @Override
    public boolean d() {
        return originalLookController.d();
    }

    @Override
    public double e() {
        return originalLookController.e();
    }

    @Override
    public double f() {
        return originalLookController.f();
    }

    @Override
    public double g() {
        return originalLookController.g();
    }

    @Override
    public void setControlled(boolean flag) {
        this.isControlled = flag;
    }

    @Override
    public void look(float pitch, float yaw) {
        setPitch(pitch);
        setYaw(yaw);
    }

    @Override
    public void setPitch(float pitch) {
        a.p(pitch);
    }

    @Override
    public void setYaw(float yaw) {
        // The same yaw goes to three setters on the mob, o, l and m.
        a.o(yaw);
        a.l(yaw);
        a.m(yaw);
    }
}
