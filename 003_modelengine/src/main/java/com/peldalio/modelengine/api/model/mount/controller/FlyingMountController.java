/*
 * Steers a ridden model through the air each tick from the rider's input. Movement keys move it
 * horizontally relative to the rider's yaw, jump climbs, sneaking in the air descends, and
 * sneaking on the ground dismounts. The isFlying flag carries over between calls. Once the mount
 * has climbed or descended, it glides with zero vertical velocity and no fall distance until the
 * driver dismounts on the ground. Jumping turns gravity off, and only that grounded dismount turns
 * it back on. Passengers leave by sneaking on the ground.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

import org.bukkit.util.Vector;

public class FlyingMountController extends AbstractMountController {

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

        // Releases the driver only while the mount stands on the ground. Gravity is restored, the
        // driver may damage the mount again, and the early return skips all movement for this
        // tick.
        if (getInput().sneak && model.getEntity().isOnGround()) {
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
            // Rotates the input by the rider's yaw. At yaw 90, sin is 1 and cos is 0, so pure
            // forward input (front 1, side 0) gives newSide -1 and newFwd 0. Both components are
            // scaled by diag when two keys are held.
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
            controller.addVelocity(0, model.getEntity().getMovementSpeed(), 0);
            isFlying = true;
        }
    }

    @Override
    public void updatePassengerMovement(WrapperMoveController controller, ModeledEntity model) {
        IMountHandler mountHandler = model.getMountHandler();

        if (getInput().sneak && model.getEntity().isOnGround()) {
            mountHandler.setCanDamageMount(getEntity(), true);
            mountHandler.removePassenger(getEntity());
        }
    }

    @Override
    public void updateDirection(WrapperLookController controller, ModeledEntity model) {
        controller.setYaw(getEntity().getLocation().getYaw());
        // The model's look copies the rider's yaw and halves the pitch, so a pitch of 60 becomes
        // 30.
        controller.setPitch(getEntity().getLocation().getPitch() / 2);
    }

    @Override
    public FlyingMountController getInstance() {
        return new FlyingMountController();
    }
}
