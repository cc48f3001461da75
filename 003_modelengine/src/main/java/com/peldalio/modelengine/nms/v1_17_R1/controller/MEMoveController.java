/*
 * Replaces a mob's movement controller and path navigation with wrappers. The movement wrapper
 * delegates to the saved original controller unless mounted control is switched on. In the update
 * a(), control goes either through the original, with walking and jumping state mirrored onto the
 * model, or to the driver's MountController. That controller receives this object and moves the
 * mob through move, jump and the velocity methods. Input queued on passengers' controllers is then
 * consumed in the same call. Navigation is swapped once in the constructor, both on the mob and
 * inside any goal that holds a Navigation in a field of its own class.
 */
package com.peldalio.modelengine.nms.v1_17_R1.controller;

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

public class MEMoveController extends ControllerMove implements WrapperMoveController {
    private final ControllerMove originalMoveController;
    private final ModeledEntity model;
    private final IMountHandler mountHandler;
    /**
     * A single reused vector returned by getVelocity. Each call overwrites it, so a caller holding
     * an earlier result sees its values change.
     */
    private final Vector velocity = new Vector();
    private boolean isControlled = false;

    public MEMoveController(EntityInsentient mob, ModeledEntity model) {
        super(mob);
        this.model = model;
        mountHandler = model.getMountHandler();
        // Captured before field bL is overwritten with this, so the delegating methods reach the
        // old controller instead of recursing.
        originalMoveController = mob.getControllerMove();
        try {
            FieldUtils.getField(EntityInsentient.class, "bL").set(mob, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Runs only after the controller swap. Any IllegalAccessException inside it is swallowed,
        // not printed.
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
    public void a(float strafe, float forward) {
        originalMoveController.a(strafe, forward);
    }

    @Override
    public void a() {
        if (isControlled) {
            MountController controller = mountHandler.getController(mountHandler.getDriver());
            // This early return also skips the passenger loop at the end of a(), so passenger
            // input is not cleared on this path.
            if (controller == null) {
                originalMoveController.a();
                model.setWalking(originalMoveController.b());
                model.setJumping(getOperation() == Operation.d);
                return;
            }

            // Input is built here only for a living driver that is not a player, from its fields
            // bo and bq and its jump flag. Player drivers and non-living drivers get nothing built
            // here.
            if (controller.getInput() == null && !mountHandler.isDriverPlayer() &&  mountHandler.isDriverLiving()) {
                EntityLiving driver = ((CraftLivingEntity) mountHandler.getDriver()).getHandle();
                controller.setInput(new MountInput(driver.bo, driver.bq, isJumping(driver), false));
            }
            // updateMovement and clearInput are paired so each input is applied by one call only.
            // Without the clear, the same input would be applied again on every later call.
            if (controller.getInput() != null) {
                controller.updateMovement(this, model);
                controller.clearInput();
            }
        } else {
            // Walking is read before the original update runs and also counts Operation.c, while
            // jumping is read after the update, from Operation.d.
            model.setWalking(originalMoveController.b() || getOperation() == Operation.c);
            originalMoveController.a();
            model.setJumping(getOperation() == Operation.d);
        }

        // Runs for both the uncontrolled path and the controlled path with a controller.
        // Passengers with no controller, or with no pending input, are skipped.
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
        // e and g receive the target X and Z. For example, side 1, front 0 and speed 0.2 give a
        // target 0.2 east of locX and a move of (0.2, -0.000001, 0).
        e = d.locX() + side * speed;
        g = d.locZ() + front * speed;
        d.move(EnumMoveType.a, new Vec3D(side * speed, -0.000001, front * speed));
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
        d.K = 0.f;
    }

    /**
     * Copies the three components of d.getMot() into the shared velocity field and returns that
     * same object.
     */
    @Override
    public Vector getVelocity() {
        Vec3D vec = d.getMot();
        return velocity.setX(vec.b).setY(vec.c).setZ(vec.d);
    }

    @Override
    public boolean isControlled() {
        return isControlled;
    }

    /**
     * Nothing happens if the current navigation is not a Navigation. An IllegalAccessException
     * stops the scan silently, possibly after some goals were already switched to the new
     * instance.
     */
    protected void overrideNavigation() {
        try {
            if (d.getNavigation() instanceof Navigation) {
                MENavigation navigation = new MENavigation(d, d.getWorld());
                FieldUtils.getField(EntityInsentient.class, "bN").set(d, navigation);

                PathfinderGoalSelector goalSelector = d.bO;

                @SuppressWarnings("unchecked")
                Set<PathfinderGoalWrapped> goals = (Set<PathfinderGoalWrapped>) FieldUtils.getField(PathfinderGoalSelector.class, "d").get(goalSelector);
                for (PathfinderGoalWrapped wrapped : goals) {
                    PathfinderGoal pathfinder = wrapped.j();
                    // Only fields declared on the goal's concrete class are scanned. A Navigation
                    // held in an inherited field keeps the old instance.
                    for (Field field : pathfinder.getClass().getDeclaredFields()) {
                        field = FieldUtils.getField(pathfinder.getClass(), field.getName());
                        Object value = field.get(pathfinder);
                        if (value instanceof Navigation) {
                            field.set(pathfinder, navigation);
                        }
                    }
                }
            }
        } catch (IllegalAccessException ignore) {
        }
    }

    protected Operation getOperation() {
        try {
            // Reads the original controller's field k. If that read throws IllegalAccessException,
            // Operation.a is returned instead.
            return (Operation) FieldUtils.getField(ControllerMove.class, "k").get(originalMoveController);
        } catch (IllegalAccessException ignore) {
        }
        return Operation.a;
    }

    protected boolean isJumping(EntityLiving driver) {
        try {
            // Reads the driver's boolean field bn. If that read throws IllegalAccessException,
            // false is returned.
            return FieldUtils.getField(EntityLiving.class, "bn").getBoolean(driver);
        } catch (IllegalAccessException ignore) {
        }
        return false;
    }
}
