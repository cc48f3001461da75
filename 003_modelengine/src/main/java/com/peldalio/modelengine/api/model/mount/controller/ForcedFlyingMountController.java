/*
 * Flies a ridden model from the rider's input, with no way for the driver or passengers to get off
 * by sneaking. Horizontal input is rotated by the rider's yaw, jump climbs and turns gravity off,
 * and sneaking while airborne descends. Once set, the isFlying flag is never cleared here. The
 * mount then keeps gliding with zero vertical velocity, and gravity stays off.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

import org.bukkit.util.Vector;

public class ForcedFlyingMountController extends AbstractMountController {

    /**
     * Per-instance state. A controller from getInstance starts with the flag false, so it starts
     * out not gliding.
     */
    private boolean isFlying = false;

    @Override
    public void updateMovement(WrapperMoveController controller, ModeledEntity model) {
        model.getMountHandler();

        if (isFlying) {
            // To ensure it glides instead of falling.
            Vector currentVelocity = controller.getVelocity();
            controller.setVelocity(currentVelocity.getX(), 0, currentVelocity.getZ());
            controller.nullifyFallDistance();
            model.setJumping(true);
        } else {
            model.setJumping(false);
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

        // Sneaking on the ground does nothing here, since there is no dismount step.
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

    /**
     * Passengers get no handling, so sneaking never removes them.
     */
    @Override
    public void updatePassengerMovement(WrapperMoveController controller, ModeledEntity model) {

    }

    @Override
    public void updateDirection(WrapperLookController controller, ModeledEntity model) {
        controller.setYaw(getEntity().getLocation().getYaw());
        controller.setPitch(getEntity().getLocation().getPitch() / 2);
    }

    @Override
    public ForcedFlyingMountController getInstance() {
        return new ForcedFlyingMountController();
    }
}
