/*
 * Contract for a mount's steering logic: it is given a rider and that rider's input, then asked
 * each tick to move the mount for the driver, act on a passenger's input, and set the model's look
 * direction.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

import org.bukkit.entity.Entity;

public interface MountController {

    void setEntity(Entity entity);

    void setInput(MountInput input);

    void updateMovement(WrapperMoveController moveController, ModeledEntity modeledEntity);

    void updatePassengerMovement(WrapperMoveController moveController, ModeledEntity modeledEntity);

    void updateDirection(WrapperLookController lookController, ModeledEntity modeledEntity);

    void clearInput();

    Entity getEntity();

    MountInput getInput();

    /**
     * The implementations shown return a new controller with no entity or input set, so each mount
     * keeps its own state.
     */
    MountController getInstance();
}
