/*
 * Flies a ridden model from the rider's input each tick, with horizontal movement rotated by the
 * rider's yaw. Jump moves the mount vertically in the direction the rider looks. It goes down when
 * pitch is positive, which in Bukkit means looking downward, and up otherwise. Any sneak dismounts
 * the driver or removes a passenger, wherever the mount is. The isFlying flag persists across
 * calls, so after any vertical move the mount glides with zero vertical velocity and no fall
 * distance until the driver sneaks off.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

import org.bukkit.util.Vector;

public class FlyingMountController_v16 extends AbstractMountController {

    private boolean isFlying = false;

    @Override
    public void updateMovement(WrapperMoveController controller, ModeledEntity model) {
        IMountHandler mountHandler = model.getMountHandler();

        if (isFlying) {
            // To ensure it glides instead of falling.
            Vector currentVelocity = controller.getVelocity();
            controller.setVelocity(currentVelocity.getX(), 0, currentVelocity.getZ());
            controller.nullifyFallDistance();
            model.setJumping(true);
        } else {
            model.setJumping(false);
        }

        // Sneaking releases the driver even in mid-air. Gravity is turned back on first so the
        // mount falls, and the early return skips movement for this tick.
        if (getInput().sneak) {
            if (!model.getEntity().hasGravity())
                model.getEntity().setGravity(true);
            mountHandler.setCanDamageMount(mountHandler.getDriver(), true);
            mountHandler.setDriver(null);
            isFlying = false;
            return;
        }
        if (getInput().side == 0 && getInput().front == 0) {
            model.setWalking(false);
        } else {
            model.setWalking(true);
            double angel = Math.toRadians(getEntity().getLocation().getYaw());
            double sin = Math.sin(angel);
            double cos = Math.cos(angel);
            double newSide = getInput().side * cos - getInput().front * sin;
            double newFwd = getInput().side * sin + getInput().front * cos;
            if (getInput().side != 0 && getInput().front != 0) {
                newSide *= diag;
                newFwd *= diag;
            }
            controller.move(newSide, newFwd, model.getEntity().getMovementSpeed());
        }

        if (getInput().sneak && !model.getEntity().isOnGround()) {
            controller.addVelocity(0, -model.getEntity().getMovementSpeed(), 0);
            isFlying = true;
        }
        if (getInput().jump) {
            if (model.getEntity().hasGravity())
                model.getEntity().setGravity(false);
            // A level pitch of 0 counts as upward. A pitch of 30 adds minus the movement speed to
            // the vertical velocity.
            if (getEntity().getLocation().getPitch() > 0)
                controller.addVelocity(0, -model.getEntity().getMovementSpeed(), 0);
            else
                controller.addVelocity(0, model.getEntity().getMovementSpeed(), 0);
            isFlying = true;
        }
    }

    @Override
    public void updatePassengerMovement(WrapperMoveController controller, ModeledEntity model) {
        IMountHandler mountHandler = model.getMountHandler();

        // Removes the passenger on any sneak, after first marking it able to damage the mount
        // again.
        if (getInput().sneak) {
            mountHandler.setCanDamageMount(getEntity(), true);
            mountHandler.removePassenger(getEntity());
        }
    }

    @Override
    public void updateDirection(WrapperLookController controller, ModeledEntity model) {
        controller.setYaw(getEntity().getLocation().getYaw());
        // Yaw is copied as is, while pitch is halved, so -40 becomes -20.
        controller.setPitch(getEntity().getLocation().getPitch() / 2);
    }

    @Override
    public FlyingMountController_v16 getInstance() {
        return new FlyingMountController_v16();
    }
}
