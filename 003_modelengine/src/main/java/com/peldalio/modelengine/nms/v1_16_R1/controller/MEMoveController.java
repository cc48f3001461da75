/*
 * Wraps a mob's move controller the same way the look wrapper does. The constructor installs this
 * object into the mob's moveController field by reflection and keeps the replaced controller for
 * forwarding. It then swaps the mob's Navigation for MENavigation and points goals at the new one.
 * Each `a()` call takes one of two branches. In the first, the mob moves on its own and its
 * walking and jumping state is reported to the model. In the second, while controlled, the
 * driver's MountController consumes a MountInput and moves the mob back through move, jump and the
 * velocity methods here. After either branch, passenger controllers with pending input are served.
 * Private state, namely the operation and an entity's jumping flag, is read reflectively and falls
 * back to WAIT and false.
 */
package com.peldalio.modelengine.nms.v1_16_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.server.v1_16_R1.ControllerMove;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EnumMoveType;
import net.minecraft.server.v1_16_R1.Navigation;
import net.minecraft.server.v1_16_R1.PathfinderGoal;
import net.minecraft.server.v1_16_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R1.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R1.Vec3D;

import org.bukkit.craftbukkit.v1_16_R1.entity.CraftLivingEntity;
import org.bukkit.util.Vector;

public class MEMoveController extends ControllerMove implements WrapperMoveController {

    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    /**
     * One Vector is reused by getVelocity. Each call overwrites and returns this same object, so a
     * caller that keeps it sees its values change on the next call.
     */
    private final Vector velocity = new Vector();
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();

        // Read before the reflective set below so that it holds the controller being replaced, not
        // this object, which the forwarding methods would otherwise call on themselves.
        originalMoveController = mob.getControllerMove();
        try {
            FieldUtils.getField(EntityInsentient.class, "moveController").set(mob, this);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Runs after the move controller is installed. It only acts when the current navigation is
        // a Navigation.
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
        if(isControlled) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            if (controller == null) {
                originalMoveController.a();
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == Operation.JUMPING);
                return;
            }
            // Input is made up here only for a non-player living driver, from its `aY`, `ba` and
            // jumping flag, with false as the last argument. Any other driver without input gets
            // no movement update on this call.
            if (controller.getInput() == null) {
                if (!mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                    EntityLiving driver = ((CraftLivingEntity) mountHandler.getDriver()).getHandle();
                    controller.setInput(new MountInput(driver.aY, driver.ba, isJumping(driver), false));
                }
            }
            if(controller.getInput() != null) {
                controller.updateMovement(this, model);
                // Clearing consumes the input, so each input drives exactly one update and a later
                // call needs fresh input.
                controller.clearInput();
            }
        }
        else {
            // Walking is read before the original controller runs and jumping after it. STRAFE
            // also counts as walking here, unlike in the fallback branch above.
            model.setWalking(originalMoveController.b() || getOperation() == Operation.STRAFE);
            originalMoveController.a();
            model.setJumping(getOperation() == Operation.JUMPING);
        }

        // Runs after both branches. Each passenger on each mountable part whose controller holds
        // input gets one updatePassengerMovement, and that input is then cleared.
        for(MountablePart part : mountHandler.getPassengers().values())
            for(org.bukkit.entity.Entity entity : part.getPassengers()) {
                MountController controller = mountHandler.getController(entity);
                if(controller != null && controller.getInput() != null) {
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
        this.isControlled = flag;
    }

    @Override
    public void move(double side, double front, double speed) {
        // Stores in `b` and `d` the x and z the step aims at, then moves by the same offset. With
        // side 1, front 0.5 and speed 0.2 the move is (0.2, -0.000001, 0.1).
        this.b = a.locX() + side * speed;
        this.d = a.locZ() +  front * speed;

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
        // Adds to the current motion instead of replacing it as setVelocity does.
        a.setMot(a.getMot().add(x, y, z));
    }

    @Override
    public void nullifyFallDistance() {
        a.fallDistance = 0;
    }

    @Override
    public Vector getVelocity() {
        Vec3D vec = a.getMot();
        return velocity.setX(vec.x).setY(vec.y).setZ(vec.z);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }

    protected void overrideNavigation() {
        // An IllegalAccessException anywhere ends the whole walk silently, and whatever was
        // already replaced stays replaced.
        try {
            if(a.getNavigation() instanceof Navigation) {
                MENavigation navigation = new MENavigation(a, a.getWorld());
                FieldUtils.getField(EntityInsentient.class, "navigation").set(a, navigation);

                PathfinderGoalSelector goalSelector = a.goalSelector;
                @SuppressWarnings("unchecked")
                Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
                for(PathfinderGoalWrapped wrapped : goals) {
                    PathfinderGoal pathfinder = wrapped.j();
                    for(Field field : pathfinder.getClass().getDeclaredFields()) {
                        field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                        Object fieldValue = field.get(pathfinder);
                        if(fieldValue instanceof Navigation)
                            field.set(pathfinder, navigation);
                    }
                }
            }
        } catch (IllegalAccessException ignore) {}
    }

    protected Operation getOperation() {
        try {
            // Reads the original controller's private `h` field. WAIT is returned when it cannot
            // be read.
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
