/*
 * Swaps itself in as a mob's look controller while keeping the previous controller as a delegate
 * for every vanilla look setter and query. The constructor reads the existing controller first and
 * then writes this wrapper into the mob's "lookController" field by reflection. On each tick call
 * a(), if the controlled flag is set and the mount handler has a MountController for the current
 * driver, that controller turns the mob through look, setPitch and setYaw. Otherwise the original
 * controller ticks as usual.
 */
package com.peldalio.modelengine.nms.v1_14_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import net.minecraft.server.v1_14_R1.ControllerLook;
import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();

        // This is read before the reflective swap below, so the delegate is the controller that
        // was already in place rather than this wrapper.
        originalLookController = a.getControllerLook();
        try {
            // If this set fails, the stack trace is printed and the wrapper is built but never
            // installed on the mob.
            FieldUtils.getField(EntityInsentient.class, "lookController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(Vec3D target) {
        originalLookController.a(target);
    }


    @Override
    public void a(Entity entity, float maxYawDelta, float maxPitchDelta) {
        originalLookController.a(entity, maxYawDelta, maxPitchDelta);
    }

    @Override
    public void a(double x, double y, double z) {
        originalLookController.a(x, y, z);
    }

    @Override
    public void a(double x, double y, double z, float maxYawDelta, float maxPitchDelta) {
        originalLookController.a(x, y, z, maxYawDelta, maxPitchDelta);
    }

    @Override
    public void a() {
        if (isControlled()) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // Even while controlled, a driver with no registered controller gets the original look
            // behaviour for that tick.
            if (controller == null) {
                originalLookController.a();
                return;
            }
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

    // Other hybrid methods
    @Override
    public void setControlled(boolean flag) {
        // This flag only selects the branch in a(); the delegating setters and queries forward
        // their calls whatever it holds.
        isControlled = flag;
    }

    @Override
    public void look(float pitch, float yaw) {
        // Pitch is written before yaw.
        setPitch(pitch);
        setYaw(yaw);
    }

    @Override
    public void setPitch(float pitch) {
        a.pitch = pitch;
    }

    @Override
    public void setYaw(float yaw) {
        // Yaw goes to three places: the yaw field, the head rotation and aN. This keeps body and
        // head facing the same way.
        a.yaw = yaw;
        a.setHeadRotation(yaw);
        a.aN = yaw;
    }

    @Override
    public boolean isControlled() {
        return this.isControlled;
    }
}
