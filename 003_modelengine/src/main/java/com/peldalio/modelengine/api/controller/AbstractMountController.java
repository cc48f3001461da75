/*
 * Stores the rider and the latest mount input for subclasses, which read them back through the
 * getters when updating a mount.
 */
package com.peldalio.modelengine.api.controller;

import com.peldalio.modelengine.api.nms.PlayerMountInput;

import org.bukkit.entity.Player;

public abstract class AbstractMountController implements MountController {

    /**
     * About 0.7071; scaling both axes of (1, 1) by it gives a vector of length 1.
     */
    protected static final double diag = Math.sqrt(0.5);
    private Player player;
    private PlayerMountInput input;

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void setInput(PlayerMountInput input) {
        this.input = input;
    }

    @Override
    public void clearInput() {
        this.input = null;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public PlayerMountInput getInput() {
        return input;
    }
}
