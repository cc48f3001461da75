/*
 * Replaces a mob's look controller with a wrapper that either forwards every look request and
 * query to the controller the mob had before, or, while controlled, lets the current driver's
 * mount controller set the facing through look, setPitch and setYaw. The constructor installs the
 * wrapper by writing it into the mob's private lookController field, so the mob's own ticks now
 * reach a() here. setControlled chooses which of the two paths a() takes.
 */
package com.peldalio.modelengine.nms.v1_16_R2.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import net.minecraft.server.v1_16_R2.ControllerLook;
import net.minecraft.server.v1_16_R2.Entity;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;

        mountHandler = model.getMountHandler();
        // Must be read before the reflective field write below; read afterwards, it would hold
        // this wrapper itself and every forwarded call would recurse into itself.
        originalLookController = mob.getControllerLook();
        try {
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

        // Even while controlled, if no mount controller is registered for the current driver, the
        // tick falls back to the original controller.
        if(isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            if(controller == null) {
                originalLookController.a();
                return;
            }

            // The mount controller receives this wrapper and calls back into look, setPitch or
            // setYaw to turn the mob.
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
        this.isControlled = flag;
    }

    @Override
    public void look(float pitch, float yaw) {
        this.setPitch(pitch);
        this.setYaw(yaw);
    }

    @Override
    public void setPitch(float pitch) {
        a.pitch = pitch;
    }

    @Override
    public void setYaw(float yaw) {
        // The same yaw value goes to three places on a (yaw, head rotation and aD), so they stay
        // equal after each steer.
        a.yaw = yaw;
        a.setHeadRotation(yaw);
        a.aD = yaw;
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }
}
