/*
 * Wraps a mob's existing move controller in the same way as the look wrapper: it keeps the
 * controller from mob.A(), installs itself through the field bO, and forwards most queries. The
 * no-argument a() picks a path on each call. When not controlled, it runs the kept controller and
 * mirrors walking and jumping onto the model. When controlled, the driver's MountController moves
 * the mob through move, jump and the velocity methods, with input built here for a living driver
 * that is not a player. Passenger controllers holding input are then updated, and every consumed
 * input is cleared.
 */
package com.peldalio.modelengine.nms.v1_18_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import lombok.Getter;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumMoveType;
import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.ai.goal.PathfinderGoal;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_18_R1.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class MEMoveController extends ControllerMove implements WrapperMoveController {

    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    /**
     * A single instance reused by getVelocity, so each call overwrites the vector returned by the
     * previous call.
     */
    private final Vector velocity = new Vector();
    /**
     * destX and destZ start at the mob's dc() and di() and are what d() and f() return.
     */
    private double destX;
    private double destZ;
    @Getter
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();
        this.originalMoveController = mob.A();
        this.destX = mob.dc();
        this.destZ = mob.di();

        try {
            FieldUtils.getField(EntityInsentient.class, "bO").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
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
        // Recorded before delegating, so d() and f() report the requested x and z; y is only
        // passed on.
        this.destX = x;
        this.destZ = z;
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
                // Here walking reads b() alone, while the uncontrolled branch also counts
                // Operation.c.
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == Operation.d);
                return;
            }
            if (controller.getInput() == null) {
                // With no input yet, only a living driver that is not a player gets one, built
                // from its fields bp and br and the reflected jump flag. A player driver without
                // input makes no movement this call.
                if (!mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                    EntityLiving driver = ((CraftLivingEntity) mountHandler.getDriver()).getHandle();
                    controller.setInput(new MountInput(driver.bp, driver.br, isJumping(driver), false));
                }
            }
            // Clearing after use means each input drives a single call of a().
            if (controller.getInput() != null) {
                controller.updateMovement(this, model);
                controller.clearInput();
            }
        } else {
            // Walking is sampled before the kept controller runs and jumping after it, so the jump
            // check sees the operation left by that call.
            model.setWalking(originalMoveController.b() || getOperation() == Operation.c);
            originalMoveController.a();
            model.setJumping(getOperation() == Operation.d);
        }

        // Reached by the uncontrolled path and by the controlled path that has a controller; the
        // early return above skips passengers.
        for (MountablePart part : mountHandler.getPassengers().values()) {
            for (Entity entity : part.getPassengers()) {
                MountController controller = mountHandler.getController(entity);
                if (controller == null)
                    continue;
                if (controller.getInput() == null)
                    continue;

                controller.updatePassengerMovement(this, model);
                controller.clearInput();
            }
        }
    }

    @Override
    public double d() {
        return destX;
    }

    @Override
    public double e() {
        return originalMoveController.e();
    }

    @Override
    public double f() {
        return destZ;
    }

    @Override
    public void setControlled(boolean isControlled) {
        this.isControlled = isControlled;
    }

    @Override
    public void move(double side, double front, double speed) {
        // Example: x 100, side 1, speed 0.2 gives destX 102, while the move vector's x part is
        // 0.2; destZ is worked out from front in the same way.
        destX = d.dc() + side * speed * 10D;
        destZ = d.di() + front * speed * 10D;
        d.a(EnumMoveType.a, new Vec3D(side * speed, -0.000001D, front * speed));
    }

    @Override
    public void jump() {
        d.C().a();
    }

    @Override
    public void setVelocity(double x, double y, double z) {
        d.n(x, y, z);
    }

    @Override
    public void addVelocity(double x, double y, double z) {
        // Adds x, y and z to the vector from da() and writes the sum back through g.
        d.g(d.da().b(x, y, z));
    }

    @Override
    public void nullifyFallDistance() {
        d.L = 0;
    }

    @Override
    public Vector getVelocity() {
        Vec3D vec = d.da();
        return velocity.setX(vec.b).setY(vec.c).setZ(vec.d);
    }

    /**
     * Acts only when D() is a Navigation. It puts an MENavigation into field bQ, then walks every
     * wrapped goal in the selector's set d and replaces each declared field whose value is a
     * Navigation with the new one. Access failures end the method quietly.
     */
    protected void overrideNavigation() {
        try {
            if (d.D() instanceof Navigation) {
                MENavigation navigation = new MENavigation(d, d.cA());
                FieldUtils.getField(EntityInsentient.class, "bQ").set(d, navigation);
                PathfinderGoalSelector goalSelector = d.bR;
                Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
                for (PathfinderGoalWrapped wrapped : goals) {
                    PathfinderGoal pathfinder = wrapped.k();
                    for (Field field : pathfinder.getClass().getDeclaredFields()) {
                        field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                        Object value = field.get(pathfinder);
                        if (value instanceof Navigation)
                            field.set(pathfinder, navigation);
                    }
                }
            }
        } catch (IllegalAccessException e) {
        }
    }
    /**
     * Reads field k of the kept controller; returns Operation.a if access fails.
     */
    protected Operation getOperation() {
        try {
            return (Operation) FieldUtils.getField(ControllerMove.class, "k").get(originalMoveController);
        } catch (IllegalAccessException ignore) {}
        return Operation.a;
    }
    protected boolean isJumping(EntityLiving driver) {
        try {
            return FieldUtils.getField(EntityLiving.class, "bo").getBoolean(driver);
        } catch (IllegalAccessException ignore) {}
        return false;
    }
}
