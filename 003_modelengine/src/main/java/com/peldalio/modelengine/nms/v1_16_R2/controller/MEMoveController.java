/*
 * Replaces a mob's move controller so that each movement tick either runs the mob's previous
 * controller or, while controlled, hands movement to the driver's mount controller, which calls
 * back into move, jump and the velocity methods here. The constructor installs the wrapper through
 * the private moveController field and then swaps a Navigation for MENavigation, including inside
 * existing pathfinder goals. After either branch, every passenger with pending input is moved
 * through updatePassengerMovement. The model's walking and jumping flags come from the previous
 * controller and its private operation field.
 */
package com.peldalio.modelengine.nms.v1_16_R2.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.server.v1_16_R2.ControllerMove;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EnumMoveType;
import net.minecraft.server.v1_16_R2.Navigation;
import net.minecraft.server.v1_16_R2.PathfinderGoal;
import net.minecraft.server.v1_16_R2.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R2.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R2.Vec3D;

import org.bukkit.craftbukkit.v1_16_R2.entity.CraftLivingEntity;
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
        this.mountHandler = model.getMountHandler();
        // Captured before the field write that follows; otherwise the delegate would be this
        // wrapper and forwarded calls would recurse.
        this.originalMoveController = mob.getControllerMove();
        try {
            FieldUtils.getField(EntityInsentient.class, "moveController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        this.overrideNavigation();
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
    public void a(float forward, float sideways) {
        originalMoveController.a(forward, sideways);
    }

    @Override
    public void a() {

        if(isControlled) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            if(controller == null) {
                originalMoveController.a();
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == Operation.JUMPING);
                return;
            }

            // For a living, non-player driver with no pending input, input is built from the
            // driver's aR, aT and private jumping flag. Because input is cleared after
            // updateMovement, this rebuild happens on every tick.
            if(controller.getInput() == null && !mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                EntityLiving driver = ((CraftLivingEntity) mountHandler.getDriver()).getHandle();
                controller.setInput(new MountInput(driver.aR, driver.aT, isJumping(driver), false));
            }

            // With no pending input, nothing moves this tick and the model's walking and jumping
            // flags keep their previous values.
            if(controller.getInput() != null) {
                controller.updateMovement(this, model);
                controller.clearInput();
            }

        } else {
            // Walking is read before the previous controller ticks and also counts STRAFE. Jumping
            // is read after that tick, from the operation it left behind.
            model.setWalking(originalMoveController.b() || getOperation() == Operation.STRAFE);
            originalMoveController.a();
            model.setJumping(getOperation() == Operation.JUMPING);
        }

        // Runs after both branches, so passengers with input are moved even when the mob is not
        // controlled.
        for(MountablePart part : mountHandler.getPassengers().values()) {
            for(Entity entity : part.getPassengers()) {
                MountController controller = mountHandler.getController(entity);
                if(controller != null && controller.getInput() != null) {
                    controller.updatePassengerMovement(this, model);
                    controller.clearInput();
                }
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
        this.isControlled = flag;
    }

    @Override
    public void move(double side, double front, double speed) {
        // Example: side 1, front 0.5 and speed 0.2 move the mob by (0.2, -0.000001, 0.1) and store
        // locX+0.2 in b and locZ+0.1 in d.
        this.b = a.locX() + side * speed;
        this.d = a.locZ() + front * speed;
        a.move(EnumMoveType.SELF, new Vec3D(side * speed, -0.000001, front * speed));
    }

    @Override
    public void jump() {
        a.getControllerJump().jump();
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
        a.fallDistance = 0;
    }

    @Override
    public Vector getVelocity() {
        Vec3D vec = a.getMot();
        // Returns the same Vector instance on every call, overwritten with the current motion, so
        // a caller that keeps it will see later values.
        return velocity.setX(vec.x).setY(vec.y).setZ(vec.z);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }

    protected void overrideNavigation() {
        try {
            // Only a navigation that is a Navigation is replaced; any other navigation type is
            // left as is.
            if(!(a.getNavigation() instanceof Navigation))
                return;

            MENavigation navigation = new MENavigation(a, a.getWorld());
            FieldUtils.getField(EntityInsentient.class, "navigation").set(a, navigation);

            PathfinderGoalSelector goalSelector = a.goalSelector;
            // Reads the selector's private d set, so that goals created before this wrapper stop
            // holding the old navigation.
            Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);

            for(PathfinderGoalWrapped wrapped : goals) {
                PathfinderGoal pathfinder = wrapped.j();
                // Only fields declared directly on each goal's runtime class are scanned, and each
                // one holding a Navigation is set to the new instance. An access failure silently
                // ends the whole pass and leaves the remaining goals unchanged.
                for(Field field : pathfinder.getClass().getDeclaredFields()) {
                    field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                    Object value = field.get(pathfinder);
                    if(value instanceof Navigation) {
                        field.set(pathfinder, navigation);
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    protected Operation getOperation() {
        try {
            // Reads the previous controller's private h field. If access fails, the result is
            // WAIT, so callers report no jumping, and walking depends only on b().
            return (Operation) FieldUtils.getField(ControllerMove.class, "h").get(originalMoveController);
        } catch (IllegalAccessException ignore) {
            return Operation.WAIT;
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
