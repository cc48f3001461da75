/*
 * Walks a ridden model on the ground from the rider's input, with no sneak dismount for the driver
 * or passengers. Jump triggers the move controller's jump and mirrors the jump key into the
 * model's jumping flag. Movement keys are rotated by the rider's yaw and passed to move at the
 * entity's movement speed, scaled by diag when two keys are held.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

public class ForcedWalkingMountController extends AbstractMountController {

    @Override
    public void updateMovement(WrapperMoveController controller, ModeledEntity model) {
        if (getInput().jump)
            controller.jump();
        model.setJumping(getInput().jump);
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
    }

    @Override
    public void updatePassengerMovement(WrapperMoveController controller, ModeledEntity model) {

    }

    @Override
    public void updateDirection(WrapperLookController controller, ModeledEntity model) {
        // The look follows the rider's yaw and half its pitch, so a pitch of -40 becomes -20.
        controller.setYaw(getEntity().getLocation().getYaw());
        controller.setPitch(getEntity().getLocation().getPitch() / 2);
    }

    @Override
    public ForcedWalkingMountController getInstance() {
        return new ForcedWalkingMountController();
    }
}
