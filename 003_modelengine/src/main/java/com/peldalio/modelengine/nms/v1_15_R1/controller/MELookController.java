/*
 * Replaces a mob's look controller with a wrapper. Each overridden call is forwarded to the
 * controller it displaced, except the no-argument a(). While setControlled(true) is in effect, a()
 * hands direction updates to the driver's MountController. That controller writes rotation back
 * through look, setPitch and setYaw, which set the fields of a directly.
 */
package com.peldalio.modelengine.nms.v1_15_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import net.minecraft.server.v1_15_R1.ControllerLook;
import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    /**
     * Captured before the lookController field is overwritten, so it holds the displaced
     * controller and not this wrapper.
     */
    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();
        this.originalLookController = a.getControllerLook();

        try {
            // If the reflective set fails, the stack trace is printed and the mob keeps its old
            // controller. This instance is still built and forwards calls, but nothing on the mob
            // calls it.
            FieldUtils.getField(EntityInsentient.class, "lookController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Vec3D vec3d) {
        originalLookController.a(vec3d);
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
        // The flag only chooses the path. With no driver controller, behaviour is the same as when
        // uncontrolled.
        if (isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // Without a mount controller for the driver, let the entity's
            // own look controller run its goals.
            if (controller == null) {
                originalLookController.a();
                return;
            }
            // The mount controller receives this wrapper so it can call look or setYaw and
            // setPitch on it.
            controller.updateDirection(this, model);
        } else
            originalLookController.a();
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

    /*
     * Custom methods
     */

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
        // The same yaw goes to yaw, to the head rotation and to aL, so all three agree after every
        // mount-driven turn.
        a.yaw = yaw;
        a.setHeadRotation(yaw);
        a.aL = yaw;
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }
}
