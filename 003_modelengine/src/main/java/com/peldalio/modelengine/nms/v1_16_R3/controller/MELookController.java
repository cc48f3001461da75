/*
 * Takes over a mob's look control while leaving vanilla behaviour in place: the constructor
 * records the controller the mob already had, then reflectively installs this wrapper in the mob's
 * lookController field. Every look request and query other than the per-tick update a() is
 * forwarded to the recorded controller. a() hands the mob to the driver's MountController while
 * setControlled(true) is in effect, and that controller turns the mob through look, setPitch and
 * setYaw, which write the angles straight onto the mob.
 */
package com.peldalio.modelengine.nms.v1_16_R3.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import net.minecraft.server.v1_16_R3.ControllerLook;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    /**
     * Captured before the field swap below; reading it afterwards would return this wrapper and
     * make every forwarded call recurse into itself.
     */
    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        mountHandler = model.getMountHandler();
        originalLookController = this.a.getControllerLook();

        try {
            // If the reflective write fails, only a stack trace is printed and the mob keeps its
            // old controller, so the mob never calls this wrapper's tick.
            FieldUtils.getField(EntityInsentient.class, "lookController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Vec3D vec) {
        originalLookController.a(vec);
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
        if (isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // With no controller registered for the current driver, the mob falls back to its
            // normal look update for this tick.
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
    public boolean c() {
        return originalLookController.c();
    }

    @Override
    public double d() {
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
        a.pitch = pitch;
    }

    @Override
    public void setYaw(float yaw) {
        // Yaw is written to the entity's yaw, its head rotation and the aD field together so all
        // three agree.
        a.yaw = yaw;
        a.setHeadRotation(yaw);
        a.aD = yaw;
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }
}
