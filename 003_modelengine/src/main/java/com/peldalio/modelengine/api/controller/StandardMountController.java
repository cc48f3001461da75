/*
 * Drives a mount from rider input: sneaking dismounts, jumping jumps, and movement keys are
 * rotated by the rider's yaw into a world-space move.
 */
package com.peldalio.modelengine.api.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

public class StandardMountController extends AbstractMountController {

    @Override
    public void update(WrapperMoveController controller, ModeledEntity modeledEntity) {
        // Reads getInput() with no null check, so setInput must have run since the last
        // clearInput.
        if(getInput().sneak)
            modeledEntity.removePassenger(getPlayer());
        if(getInput().jump)
            controller.jump();

        controller.setYaw(controller.getTrueYaw(getPlayer()));
        controller.setPitch(getPlayer().getLocation().getPitch() / 2);

        if(getInput().side != 0 || getInput().front != 0) {
            modeledEntity.setWalking(true);
            double yaw = Math.toRadians(getPlayer().getLocation().getYaw());
            // At yaw 90 degrees px is 1 and pz is 0, so a front input of 1 gives vx -1 and vz 0.
            double px = Math.sin(yaw);
            double pz = Math.cos(yaw);
            double vx = getInput().side * pz - getInput().front * px;
            double vz = getInput().side * px + getInput().front * pz;
            if(getInput().side != 0 && getInput().front != 0) {
                vx *= diag;
                vz *= diag;
            }
            controller.move(vx, vz, modeledEntity.getEntity().getMovementSpeed());
        } else
            modeledEntity.setWalking(false);
    }

    @Override
    public StandardMountController getInstance() {
        return new StandardMountController();
    }
}
