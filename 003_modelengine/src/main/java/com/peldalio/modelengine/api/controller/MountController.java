/*
 * Contract for steering a ridden model from a player's input: the player and input are set first,
 * then update turns them into moves on the given controller.
 */
package com.peldalio.modelengine.api.controller;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.PlayerMountInput;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

import org.bukkit.entity.Player;

public interface MountController {

    void setPlayer(Player player);
    void setInput(PlayerMountInput input);

    void update(WrapperMoveController controller, ModeledEntity modeledEntity);

    void clearInput();

    Player getPlayer();
    PlayerMountInput getInput();
    MountController getInstance();
}
