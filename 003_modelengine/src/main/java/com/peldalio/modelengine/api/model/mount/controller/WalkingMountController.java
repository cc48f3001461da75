/*
 * Walks a ridden model on the ground from the rider's input and lets the driver and passengers get
 * off by sneaking. Jump calls the move controller's jump. Movement keys are rotated by the rider's
 * yaw before being passed to move. The look copies the rider's yaw with half the pitch.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

public class WalkingMountController extends AbstractMountController {

    @Override
    public void updateMovement(WrapperMoveController controller, ModeledEntity model) {
        IMountHandler mountHandler = model.getMountHandler();

        // No return follows the release, so the jump and movement steps below still run on this
        // tick's input.
        if (getInput().sneak) {
            mountHandler.setCanDamageMount(mountHandler.getDriver(), true);
            mountHandler.setDriver(null);
        }
        if (getInput().jump)
            controller.jump();
        model.setJumping(getInput().jump);
        if (getInput().side == 0 && getInput().front == 0)
            model.setWalking(false);
        else {
            model.setWalking(true);
            double angle = Math.toRadians(getEntity().getLocation().getYaw());
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            double newSide = getInput().side * cos - getInput().front * sin;
            double newFwd = getInput().side * sin + getInput().front * cos;
            // Holding both keys gives diagonal input, so both rotated components are scaled by
            // diag before move.
            if (getInput().side != 0 && getInput().front != 0) {
                newSide *= diag;
                newFwd *= diag;
            }
            controller.move(newSide, newFwd, model.getEntity().getMovementSpeed());
        }
    }

    @Override
    public void updatePassengerMovement(WrapperMoveController controller, ModeledEntity model) {
        IMountHandler mountHandler = model.getMountHandler();

        // The passenger is marked able to damage the mount again before its seat, controller and
        // registration are cleared.
        if (getInput().sneak) {
            mountHandler.setCanDamageMount(getEntity(), true);
            mountHandler.removePassenger(getEntity());
        }
    }

    @Override
    public void updateDirection(WrapperLookController controller, ModeledEntity model) {
        controller.setYaw(getEntity().getLocation().getYaw());
        controller.setPitch(getEntity().getLocation().getPitch() / 2);
    }

    @Override
    public WalkingMountController getInstance() {
        return new WalkingMountController();
    }
}
