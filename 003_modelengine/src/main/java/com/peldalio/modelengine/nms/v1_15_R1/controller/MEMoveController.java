/*
 * Wraps a mob's move controller and swaps its pathfinding navigation for MENavigation. The
 * constructor must install the wrapper before overrideNavigation runs. No-argument a() either
 * feeds driver input to the driver's MountController or runs the displaced controller and mirrors
 * its walking and jumping state onto the model. In both cases it then lets passengers with pending
 * input move. Mount controllers drive the mob back through move, jump, setVelocity, addVelocity
 * and nullifyFallDistance.
 */
package com.peldalio.modelengine.nms.v1_15_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.server.v1_15_R1.ControllerMove;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EnumMoveType;
import net.minecraft.server.v1_15_R1.Navigation;
import net.minecraft.server.v1_15_R1.PathfinderGoal;
import net.minecraft.server.v1_15_R1.PathfinderGoalSelector;
import net.minecraft.server.v1_15_R1.PathfinderGoalWrapped;
import net.minecraft.server.v1_15_R1.Vec3D;

import org.bukkit.craftbukkit.v1_15_R1.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public class MEMoveController extends ControllerMove implements WrapperMoveController {

    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    /**
     * Reused by getVelocity, so each call overwrites the Vector returned by the previous call.
     */
    private final Vector velocity = new Vector();
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        this.mountHandler = model.getMountHandler();
        // Read before the moveController field is replaced, so it is the displaced controller that
        // all delegating overrides call.
        this.originalMoveController = mob.getControllerMove();

        try {
            FieldUtils.getField(EntityInsentient.class, "moveController").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Runs only after this wrapper is installed. A failed set above still leaves navigation
        // replaced.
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
                // Fallback when there is no driver controller: the model still gets walking and
                // jumping state, but unlike the uncontrolled branch, walking here comes from b()
                // alone.
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == Operation.JUMPING);
                return;
            }

            // A living driver that is not a player sends no input, so read its movement directly.
            if (controller.getInput() == null && !mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                EntityLiving driver = ((CraftLivingEntity)mountHandler.getDriver()).getHandle();
                // Builds this tick's input from the driver's aZ and bb fields and its reflective
                // jumping flag, with false as the fourth argument. The input is rebuilt every
                // tick, because it is cleared after use.
                controller.setInput(new MountInput(driver.aZ, driver.bb, isJumping(driver), false));
            }

            // With no input (for example a player who sent nothing this tick), the mount is left
            // as is. clearInput afterwards makes each input apply only once.
            if (controller.getInput() != null) {
                controller.updateMovement(this, model);
                controller.clearInput();
            }
        } else {
            // trigger path finding effect on model entity
            model.setWalking(originalMoveController.b() || getOperation() == Operation.STRAFE);
            originalMoveController.a();
            model.setJumping(getOperation() == Operation.JUMPING);
        }

        // update passenger movement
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

    /*
     * Custom methods
     */

    @Override
    public void setControlled(boolean flag) {
        isControlled = flag;
    }

    @Override
    public void move(double side, double front, double speed) {
        // Example: side 1, front 0.5, speed 0.2 stores locX()+0.2 in b and locZ()+0.1 in d. It
        // then moves by (0.2, -0.000001, 0.1).
        b = a.locX() + side * speed;
        d = a.locZ() + front * speed;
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
        Vec3D v = a.getMot();
        return velocity.setX(v.x).setY(v.y).setZ(v.z);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }

    protected void overrideNavigation() {
        try {
            // Only Navigation instances, including subclasses, are replaced. Other navigation
            // types are left untouched.
            if (a.getNavigation() instanceof Navigation) {
                MENavigation navigation = new MENavigation(a, a.getWorld());
                FieldUtils.getField(EntityInsentient.class, "navigation").set(a, navigation);
                PathfinderGoalSelector goalSelector = a.goalSelector;
                // Reads the selector's goal set from field "d" and scans only the fields declared
                // on each goal's own class, not inherited ones. Any field holding a Navigation is
                // pointed at the new instance.
                Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>)FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
                for (PathfinderGoalWrapped wrapped : goals) {
                    PathfinderGoal pathfinder = wrapped.j();
                    for (Field field : pathfinder.getClass().getDeclaredFields()) {
                        field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                        Object value = field.get(pathfinder);
                        if (value instanceof Navigation)
                            field.set(pathfinder, navigation);
                    }
                }
            }
        } catch (IllegalAccessException ignore) { }
    }

    protected Operation getOperation() {
        try {
            // Reads field "h" of the displaced controller. If access fails, the method returns
            // WAIT, so the model is then reported as not jumping.
            return (Operation)FieldUtils.getField(ControllerMove.class, "h").get(originalMoveController);
        } catch (IllegalAccessException ignore) { }
        return Operation.WAIT;
    }

    protected boolean isJumping(EntityLiving driver) {
        try {
            // Reflective read of the driver's jumping field; a failure counts as not jumping.
            return FieldUtils.getField(EntityLiving.class, "jumping").getBoolean(driver);
        } catch (IllegalAccessException ignore) { }
        return false;
    }
}
