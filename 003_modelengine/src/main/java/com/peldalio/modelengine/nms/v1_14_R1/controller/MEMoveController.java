/*
 * Swaps itself in as a mob's move controller, keeps the previous one as a delegate, and also
 * replaces the mob's ground navigation with MENavigation, repointing pathfinder goals that held
 * the old one. Each tick, a() does one of two things. A driver's MountController may move the mob
 * from its pending MountInput. Otherwise the original controller runs and its walking and jumping
 * state is copied into the ModeledEntity. After either branch, every passenger whose controller
 * has pending input gets a passenger update. Mount controllers act on the mob by calling back
 * through move, jump, setVelocity, addVelocity and nullifyFallDistance.
 */
package com.peldalio.modelengine.nms.v1_14_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.server.v1_14_R1.ControllerMove;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EnumMoveType;
import net.minecraft.server.v1_14_R1.Navigation;
import net.minecraft.server.v1_14_R1.PathfinderGoal;
import net.minecraft.server.v1_14_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_14_R1.PathfinderGoalWrapped;
import net.minecraft.server.v1_14_R1.Vec3D;

import org.bukkit.craftbukkit.v1_14_R1.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class MEMoveController extends ControllerMove implements WrapperMoveController {

    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    /**
     * One reused instance backs getVelocity, so callers get the same object each time and its
     * values change on the next call.
     */
    private final Vector velocity = new Vector();
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();

        // This is captured before the reflective swap below, so delegation reaches the previous
        // controller and not this wrapper.
        originalMoveController = mob.getControllerMove();
        try {
            FieldUtils.getField(EntityInsentient.class, "moveController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // This runs even when the field swap above failed.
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
    public void a(double x, double y, double z, double speedIn) {
        originalMoveController.a(x, y, z, speedIn);
    }


    @Override
    public void a(float forward, float strafe) {
        originalMoveController.a(forward, strafe);
    }

    @Override
    public void a() {
        if (this.isControlled) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // With no controller for the driver, vanilla movement runs and the model state is
            // copied afterwards: walking from b() and jumping from the operation.
            if (controller == null) {
                originalMoveController.a();
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == Operation.JUMPING);
                return;
            }

            // A living driver that is not a player has no input set here, so one is built from its
            // bb and be fields and its reflected jumping flag, with false as the last argument.
            if (controller.getInput() == null && !mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                EntityLiving driver = ((CraftLivingEntity)mountHandler.getDriver()).getHandle();
                controller.setInput(new MountInput(driver.bb, driver.be, isJumping(driver), false));
            }

            // Input is used once: it is cleared after updateMovement, so a tick without fresh
            // input leaves the mob unmoved by the controller.
            if (controller.getInput() != null) {
                controller.updateMovement(this, model);
                controller.clearInput();
            }
        } else {
            // Walking is sampled before the original controller ticks and also counts a STRAFE
            // operation; jumping is read after the tick.
            model.setWalking(originalMoveController.b() || getOperation() == Operation.STRAFE);
            originalMoveController.a();
            model.setJumping(getOperation() == Operation.JUMPING);
        }

        // Passenger updates run in both branches, and even when the driver has no controller.
        for (MountablePart part : mountHandler.getPassengers().values()) {
            for (Entity entity : part.getPassengers()) {
                MountController controller = mountHandler.getController(entity);
                if (controller != null && controller.getInput() != null) {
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

    // Other hybrid methods
    @Override
    public void setControlled(boolean flag) {
        isControlled = flag;
    }

    @Override
    public void move(double side, double front, double speed) {
        // Example: side 1, front 0 and speed 0.2 set b to locX + 0.2, keep d at locZ, and move the
        // mob 0.2 along x with a downward nudge of -1e-6.
        b = a.locX + (side * speed);
        d = a.locZ + (front * speed);
        a.move(EnumMoveType.SELF, new Vec3D(side * speed, -1e-6, front * speed));
    }

    @Override
    public void jump() {
        a.getControllerJump().jump();
    }

    @Override
    public void setVelocity(double x, double y, double z) {
        // This replaces the current motion, while addVelocity adds onto it.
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
        return velocity.setX(vec.x).setY(vec.y).setZ(vec.z);
    }

    @Override
    public boolean isControlled() {
        return this.isControlled;
    }

    protected void overrideNavigation() {
        // Override Navigation
        try {
            // Only an instance of Navigation is replaced; any other navigation type is left as it
            // is.
            if (a.getNavigation() instanceof Navigation) {
                MENavigation navigation = new MENavigation(a, a.getWorld());
                FieldUtils.getField(EntityInsentient.class, "navigation").set(a, navigation);

                PathfinderGoalSelector goalSelector = a.goalSelector;
                // The goal selector's set of wrapped goals is read through its reflected "d"
                // field.
                Set<PathfinderGoalWrapped> d = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d")
                        .get(goalSelector);
                for (PathfinderGoalWrapped p : d) {
                    PathfinderGoal pathfinder = p.j();
                    // Only fields declared on the goal's own class are scanned, so a Navigation
                    // held in a superclass field is not repointed. An IllegalAccessException
                    // anywhere ends the scan silently, and goals already handled keep the new
                    // navigation.
                    for (Field field : pathfinder.getClass().getDeclaredFields()) {
                        field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                        Object f = field.get(pathfinder);
                        if (f instanceof Navigation) field.set(pathfinder, navigation);
                    }
                }

            }
        } catch (IllegalAccessException ignore) {
        }
    }

    protected Operation getOperation() {
        try {
            // Falls back to WAIT when the reflective read fails, so callers never see null from a
            // failed read.
            return (Operation) FieldUtils.getField(ControllerMove.class, "h").get(originalMoveController);
        } catch (IllegalAccessException ignore) {
            return Operation.WAIT;
        }
    }

    protected boolean isJumping(EntityLiving driver) {
        try {
            // Returns false when the reflective read fails.
            return FieldUtils.getField(EntityLiving.class, "jumping").getBoolean(driver);
        } catch (IllegalAccessException ignore) {
        }
        return false;
    }
}
