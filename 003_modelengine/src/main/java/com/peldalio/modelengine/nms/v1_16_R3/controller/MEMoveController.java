/*
 * Takes over a mob's movement so that a mount driver or passengers can steer it, while the vanilla
 * move controller still runs whenever nobody is steering. The constructor records the mob's
 * existing move controller, reflectively installs this wrapper in its place and swaps in an
 * MENavigation, including inside the mob's goals. Each tick, a() either forwards to the recorded
 * controller and copies its walking and jumping state onto the ModeledEntity, or lets the driver's
 * MountController consume one batch of input through move, jump and the velocity setters.
 * Passenger input is processed afterwards in both cases.
 */
package com.peldalio.modelengine.nms.v1_16_R3.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.server.v1_16_R3.ControllerMove;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EnumMoveType;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.PathfinderGoal;
import net.minecraft.server.v1_16_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R3.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class MEMoveController extends ControllerMove implements WrapperMoveController {

    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    private final Vector velocity = new Vector();
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        mountHandler = model.getMountHandler();
        // Read before the reflective swap, otherwise getControllerMove would already return this
        // wrapper.
        originalMoveController = mob.getControllerMove();

        try {
            FieldUtils.getField(EntityInsentient.class, "moveController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        overrideNavigation();
    }

    @Override
    public boolean b() {
        return originalMoveController.b();
    }

    @Override
    public double c() {
        return originalMoveController.c();
    }

    @Override
    public void a(double x, double y, double z, double speed) {
        originalMoveController.a(x, y, z, speed);
    }

    @Override
    public void a(float forward, float strafe) {
        originalMoveController.a(forward, strafe);
    }

    @Override
    public void a() {
        if (isControlled) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            if (controller == null) {
                originalMoveController.a();
                // Walking and jumping are mirrored onto the model so it reflects the vanilla
                // movement while the driver has no MountController.
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == ControllerMove.Operation.JUMPING);
                return;
            }
            // Non-player living drivers send no input of their own, so one is built from the
            // driver's aR and aT fields and its jumping flag; players and non-living drivers get
            // no input built here.
            if (controller.getInput() == null && !mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                EntityLiving driver = ((CraftLivingEntity) mountHandler.getDriver()).getHandle();
                controller.setInput(new MountInput(driver.aR, driver.aT, isJumping(driver), false));
            }
            if (controller.getInput() != null) {
                controller.updateMovement(this, model);
                // Input is cleared after use so each batch moves the mob once; with no input this
                // tick, neither the controller nor the vanilla move logic runs.
                controller.clearInput();
            }
        } else {
            // The walking flag is read before the vanilla tick runs and also counts strafing,
            // while the jumping flag is read after it.
            model.setWalking(originalMoveController.b() || getOperation() == ControllerMove.Operation.STRAFE);
            originalMoveController.a();
            model.setJumping(getOperation() == ControllerMove.Operation.JUMPING);
        }

        // Runs whether or not the mob is controlled: each passenger with a MountController and
        // pending input gets one updatePassengerMovement call, and its input is then cleared.
        for (MountablePart part : mountHandler.getPassengers().values()) {
            for (Entity entity : part.getPassengers()) {
                MountController controller = mountHandler.getController(entity);
                if (controller == null || controller.getInput() == null)
                    continue;

                controller.updatePassengerMovement(this, model);
                controller.clearInput();
            }
        }
    }

    @Override
    public double d() {
        return originalMoveController.d();
    }

    @Override
    public double e() {
        return originalMoveController.e();
    }

    @Override
    public double f() {
        return originalMoveController.f();
    }

    @Override
    public void setControlled(boolean flag) {
        isControlled = flag;
    }

    @Override
    public void move(double side, double front, double speed) {
        // Stores the target as the current position plus the scaled offset, e.g. side 1, front 0
        // and speed 0.5 at x 10 gives a target x of 10.5, then moves the mob by that offset with a
        // tiny downward y component.
        b = a.locX() + side * speed;
        d = a.locZ() + front * speed;
        a.move(EnumMoveType.SELF, new Vec3D(side * speed, -1.0E-6D, front * speed));
    }

    @Override
    public void jump() {
        this.a.getControllerJump().jump();
    }

    @Override
    public void setVelocity(double x, double y, double z) {
        a.setMot(x, y, z);
    }

    @Override
    public void addVelocity(double x, double y, double z) {
        a.setMot(a.getMot().add(x, y, z));
    }

    @Override
    public void nullifyFallDistance() {
        a.fallDistance = 0.0f;
    }

    @Override
    public Vector getVelocity() {
        Vec3D vec = a.getMot();
        // Returns one reused Vector, so a caller that keeps it sees it overwritten by the next
        // call.
        return velocity.setX(vec.x).setY(vec.y).setZ(vec.z);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }

    protected void overrideNavigation() {
        try {
            // Only a Navigation is replaced; mobs with any other navigation type keep theirs and
            // their goals are left alone.
            if (a.getNavigation() instanceof Navigation) {
                MENavigation navigation = new MENavigation(a, a.getWorld());
                FieldUtils.getField(EntityInsentient.class, "navigation").set(a, navigation);
                PathfinderGoalSelector goalSelector = a.goalSelector;
                // Goals may hold their own reference to the old navigation, so every wrapped goal
                // in the selector's d set is scanned and any declared field holding a Navigation
                // is pointed at the new one; fields declared in a goal's superclass are not
                // scanned.
                Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
                for (PathfinderGoalWrapped p : goals) {
                    PathfinderGoal pathfinder = p.j();
                    for (Field field : pathfinder.getClass().getDeclaredFields()) {
                        field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                        Object fieldValue = field.get(pathfinder);
                        if (fieldValue instanceof Navigation) {
                            field.set(pathfinder, navigation);
                        }
                    }
                }
            }
        } catch (IllegalAccessException ignore) {}
    }

    protected ControllerMove.Operation getOperation() {
        try {
            // Reads the recorded controller's h field; WAIT is returned if it cannot be read,
            // which counts as neither jumping nor strafing.
            return (ControllerMove.Operation) FieldUtils.getField(ControllerMove.class, "h").get(originalMoveController);
        } catch (IllegalAccessException ignore) {
            return ControllerMove.Operation.WAIT;
        }
    }

    protected boolean isJumping(EntityLiving driver) {
        try {
            return FieldUtils.getField(EntityLiving.class, "jumping").getBoolean(driver);
        } catch (IllegalAccessException ignore) {
            return false;
        }
    }
}
