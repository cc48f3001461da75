/*
 * Wraps a mob's look controller. The constructor puts this object into the mob's lookController
 * field by reflection and keeps the controller it replaces, and every inherited call is forwarded
 * to that controller unchanged. Only the no-argument `a()` differs. While setControlled(true) is
 * in effect and the mount handler has a MountController for the current driver, that controller
 * receives this object and the model through updateDirection, and it sets the rotation through
 * look, setPitch and setYaw. In every other case the replaced controller's `a()` runs instead.
 */
package com.peldalio.modelengine.nms.v1_16_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.util.FieldUtils;

import net.minecraft.server.v1_16_R1.ControllerLook;
import net.minecraft.server.v1_16_R1.Entity;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.Vec3D;

public class MELookController extends ControllerLook implements WrapperLookController {

    /**
     * Read from `a` before the reflective swap, and called by every forwarding method, so it must
     * not be this object: if it were, those methods would call themselves.
     */
    private final ControllerLook originalLookController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    private boolean isControlled = false;

    public MELookController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();

        originalLookController = a.getControllerLook();
        try {
            // On IllegalAccessException only the stack trace is printed and the mob's
            // lookController field is left as it was.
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
    public void a(Entity entity, float maxCos, float maxSin) {
        originalLookController.a(entity, maxCos, maxSin);
    }

    @Override
    public void a(double posX, double posY, double posZ) {
        originalLookController.a(posX, posY, posZ);
    }

    @Override
    public void a(double posX, double posY, double posZ, float maxYaw, float maxPitch) {
        originalLookController.a(posX, posY, posZ, maxYaw, maxPitch);
    }

    @Override
    public void a() {
        if(isControlled()) {
            // A driver with no registered MountController falls back to the replaced controller,
            // so the mob keeps turning on its own even while controlled.
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            if (controller == null) {
                originalLookController.a();
                return;
            }
            controller.updateDirection(this, model);
        } else originalLookController.a();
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
        setPitch(pitch);
        setYaw(yaw);
    }

    @Override
    public void setPitch(float pitch) {
        a.pitch = pitch;
    }

    @Override
    public void setYaw(float yaw) {
        // The same yaw is written to `yaw`, the head rotation and `aK`, so all three agree after a
        // controlled turn.
        a.yaw = yaw;
        a.setHeadRotation(yaw);
        a.aK = yaw;
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }
}
