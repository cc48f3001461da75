/*
 * Replaces a mob's move controller, and its ground navigation, with wrappers that the constructor
 * installs by reflection. Most queries go straight to the original controller. The no-argument a()
 * chooses between the original and the driver's MountController by the controlled flag, and copies
 * walking and jumping state onto the ModeledEntity. It then lets the MountController of each
 * passenger with pending input update movement. MountControllers call back into move, jump and the
 * velocity methods, which act directly on the mob. overrideNavigation swaps in MENavigation and
 * rewrites goal fields that still point at the old navigation.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumMoveType;
import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.ai.goal.PathfinderGoal;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Keeps destX and destZ itself, so d() and f() report the target of the last a(x, y, z, speed) or
 * move() call instead of the wrapped controller's.
 */
public class MEMoveController extends ControllerMove implements WrapperMoveController {

    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    /**
     * getVelocity overwrites and returns this same instance on each call, so a result a caller
     * kept from an earlier call changes on the next one.
     */
    private final Vector velocity = new Vector();

    private double destX;
    private double destZ;
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        mountHandler = model.getMountHandler();
        originalMoveController = mob.getControllerMove();
        // Starts at the mob's own position so d() and f() have a value before any target is set.
        destX = mob.locX();
        destZ = mob.locZ();
        try {
            FieldUtils.getField(EntityInsentient.class, "bM").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Runs after this controller is installed, and it only acts when the mob's navigation is a
        // Navigation.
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
        // Only x and z are kept here, and y goes to the wrapped controller alone.
        destX = x;
        destZ = z;

        originalMoveController.a(x, y, z, speed);
    }

    @Override
    public void a(float f0, float f1) {
        originalMoveController.a(f0, f1);
    }

    @Override
    public void a() {
        if (isControlled) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            if (controller == null) {
                originalMoveController.a();
                // Walking and jumping are read after the original has run, and the early return
                // skips the passenger loop below.
                model.setWalking(originalMoveController.b());
                model.setJumping(this.getOperation() == Operation.d);
                return;
            }

            // A living driver that is not a player gets input built from its fields bo and bq and
            // from bn through isJumping. Any other driver needs input already set on the
            // controller, or it does not move this call.
            if (controller.getInput() == null && !mountHandler.isDriverPlayer() && mountHandler.isDriverLiving()) {
                EntityLiving driver = ((CraftLivingEntity) mountHandler.getDriver()).getHandle();
                controller.setInput(new MountInput(driver.bo, driver.bq, this.isJumping(driver), false));
            }

            if (controller.getInput() != null) {
                controller.updateMovement(this, model);
                // Clearing the input after use means each input drives at most one call.
                controller.clearInput();
            }
        } else {
            // Walking is read before the original runs, so it reflects the state going in, while
            // jumping is read afterwards.
            model.setWalking(originalMoveController.b() || this.getOperation() == Operation.c);
            originalMoveController.a();
            model.setJumping(this.getOperation() == Operation.d);
        }

        // Passengers with no controller or no pending input are skipped.
        for (MountablePart part : mountHandler.getPassengers().values()) {
            for (Entity passenger : part.getPassengers()) {
                MountController controller = mountHandler.getController(passenger);
                if (controller == null || controller.getInput() == null)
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
    public void setControlled(boolean flag) {
        isControlled = flag;
    }

    @Override
    public void move(double side, double forward, double speed) {
        // The stored target lies ten steps ahead. With side 0, forward 1 and speed 0.2, destZ
        // becomes locZ + 2, while the mob moves 0.2 along Z on this call.
        destX = d.locX() + side * speed * 10;
        destZ = d.locZ() + forward * speed * 10;
        d.move(EnumMoveType.a, new Vec3D(side * speed, -0.000001, forward * speed));
    }

    @Override
    public void jump() {
        d.getControllerJump().jump();
    }

    @Override
    public void setVelocity(double x, double y, double z) {
        d.setMot(x, y, z);
    }

    @Override
    public void addVelocity(double x, double y, double z) {
        d.setMot(d.getMot().add(x, y, z));
    }

    @Override
    public void nullifyFallDistance() {
        d.K = 0;
    }

    @Override
    public Vector getVelocity() {
        Vec3D vec = d.getMot();
        // Copies the b, c and d components of the motion vector into x, y and z of the shared
        // velocity vector.
        return velocity.setX(vec.b).setY(vec.c).setZ(vec.d);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }

    protected void overrideNavigation() {
        // An access failure ends the whole swap without a message, so goals after the failing
        // field keep the old navigation.
        try {
            // Any other navigation type is left untouched, and no goals are rewritten.
            if (!(d.getNavigation() instanceof Navigation))
                return;

            MENavigation navigation = new MENavigation(d, d.getWorld());
            FieldUtils.getField(EntityInsentient.class, "bO").set(d, navigation);

            // Swap the old navigation out of every goal that holds a reference to it
            PathfinderGoalSelector goalSelector = d.bP;
            // Reads the selector's d field as a set of wrapped goals, and the goal that j()
            // returns for each is scanned.
            Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
            for (PathfinderGoalWrapped wrapped : goals) {
                PathfinderGoal pathfinder = wrapped.j();
                // Only fields declared by the goal's own class are checked, not inherited ones.
                // Each one holding a Navigation is pointed at the new instance.
                for (Field each : pathfinder.getClass().getDeclaredFields()) {
                    Field field = FieldUtils.getField(pathfinder.getClass(), each.getName());
                    Object value = field.get(pathfinder);
                    if (value instanceof Navigation) {
                        field.set(pathfinder, navigation);
                    }
                }
            }
        } catch (IllegalAccessException ignore) {

        }

    }

    protected ControllerMove.Operation getOperation() {
        try {
            // Reads field k of the wrapped controller, and returns Operation.a if access fails.
            return (Operation) FieldUtils.getField(ControllerMove.class, "k").get(originalMoveController);
        } catch (IllegalAccessException ignore) {
            return ControllerMove.Operation.a;
        }
    }

    protected boolean isJumping(EntityLiving driver) {
        try {
            // Reads the driver's bn field, and gives false if it cannot be read.
            return FieldUtils.getField(EntityLiving.class, "bn").getBoolean(driver);
        } catch (IllegalAccessException ignore) {
            return false;
        }
    }
}
