/*
 * Wraps a mob's existing look controller and installs itself in that controller's place. Every
 * other inherited call passes straight through to the saved original. Only the update a()
 * branches. It takes the new path while setControlled(true) is in effect and the mount handler
 * returns a MountController for the current driver. In that case the MountController gets this
 * object and sets direction through look, setPitch and setYaw. Otherwise the original controller
 * runs unchanged.
 */
package com.peldalio.modelengine.nms.v1_17_R1.controller;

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
        // Read before the reflective write below, so the wrapper keeps the controller it replaces
        // rather than a reference to itself, which would make every delegated call recurse into
        // this class.
        originalLookController = a.getControllerLook();
        try {
            // If this write fails, the exception is only printed and construction continues. The
            // mob keeps its old controller, and this wrapper is never called by it.
            FieldUtils.getField(EntityInsentient.class, "bK").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Vec3D pos) {
        originalLookController.a(pos);
    }

    @Override
    public void a(Entity entity) {
        originalLookController.a(entity);
    }

    @Override
    public void a(Entity entity, float maxYaw, float maxPitch) {
        originalLookController.a(entity, maxYaw, maxPitch);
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
        // isControlled is only changed through setControlled, so until that is called with true,
        // a() behaves exactly like the original controller.
        if (isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // With no controller registered for the driver, a controlled model falls back to the
            // original update, just as if it were uncontrolled.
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

    /**
     * Pitch is applied before yaw, and both go straight to a; nothing here checks isControlled.
     */
    @Override
    public void look(float pitch, float yaw) {
        setPitch(pitch);
        setYaw(yaw);
    }

    @Override
    public void setPitch(float pitch) {
        a.setXRot(pitch);
    }

    @Override
    public void setYaw(float yaw) {
        // The same yaw is written to the Y rotation, the head rotation and m, so all three stay
        // equal after each call.
        a.setYRot(yaw);
        a.setHeadRotation(yaw);
        a.m(yaw);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }
}
