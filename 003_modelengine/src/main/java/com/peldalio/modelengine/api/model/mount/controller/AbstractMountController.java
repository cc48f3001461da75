/*
 * Holds the rider entity and the latest input snapshot that every concrete mount controller
 * shares, and leaves the per-tick movement and look logic to subclasses.
 */
package com.peldalio.modelengine.api.model.mount.controller;

import com.peldalio.modelengine.api.nms.MountInput;

import org.bukkit.entity.Entity;

public abstract class AbstractMountController implements MountController {

    /**
     * About 0.7071; scaling both axes of diagonal input by it keeps the length at 1, because
     * (0.7071, 0.7071) has length 1, the same as straight input.
     */
    protected final static double diag = Math.sqrt(0.5);

    private Entity entity;
    /**
     * Set to null by clearInput; subclasses read this without a null check, so input must be set
     * before any update call.
     */
    private MountInput input;

    @Override
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    @Override
    public void setInput(MountInput input) {
        this.input = input;
    }

    @Override
    public void clearInput() {
        this.input = null;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public MountInput getInput() {
        return input;
    }
}
