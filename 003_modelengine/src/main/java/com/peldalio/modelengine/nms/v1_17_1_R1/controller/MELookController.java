/*
 * Replaces a mob's look controller with a wrapper that passes every look query and target setter
 * to the controller the mob had before. Only the no-argument a() differs: while the controlled
 * flag is set and the mount handler has a MountController for the current driver, that controller
 * steers through updateDirection and calls back into look, setPitch and setYaw. Otherwise the
 * original controller runs. setControlled flips the flag that chooses between these two paths.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.control.ControllerLook;
import net.minecraft.world.phys.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;

    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        mountHandler = model.getMountHandler();
        // Read before the reflective write below replaces the mob's bL field with this wrapper.
        originalLookController = a.getControllerLook();
        try {
            // If the write fails, the error is only printed and construction still completes.
            FieldUtils.getField(EntityInsentient.class, "bL").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Vec3D vec) {
        originalLookController.a(vec);
    }

    @Override
    public void a(Entity ent) {
        originalLookController.a(ent);
    }

    @Override
    public void a(Entity ent, float maxYaw, float maxPitch) {
        originalLookController.a(ent, maxYaw, maxPitch);
    }

    @Override
    public void a(double x, double y, double z) {
        originalLookController.a(x, y, z);
    }

    @Override
    public void a(double x, double y, double z, float maxYaw, float maxPitch) {
        originalLookController.a(x, y, z, maxYaw, maxPitch);
    }

    @Override
    public void a() {
        if (isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // With no MountController for the driver, the original controller runs as if the mob
            // were not controlled.
            if (controller == null) {
                originalLookController.a();
                return;
            }
            controller.updateDirection(this, model);
        } else {
            originalLookController.a();
        }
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
        isControlled = flag;
    }

    @Override
    public void look(float pitch, float yaw) {
        setPitch(pitch);
        setYaw(yaw);
    }

    @Override
    public void setPitch(float pitch) {
        // Pitch goes only to the mob's X rotation, and head rotation is left alone.
        a.setXRot(pitch);
    }

    @Override
    public void setYaw(float yaw) {
        // Passes the same yaw through setYRot, setHeadRotation and m so all three get one value.
        a.setYRot(yaw);
        a.setHeadRotation(yaw);
        a.m(yaw);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }
}
