/*
 * Declares a player set that callers add to, remove from, resize and list.
 */
package com.peldalio.modelengine.api.nms;

import java.util.List;

import org.bukkit.entity.Player;

public interface WrapperRangeManager {

    void addPlayer(Player player);

    void removePlayer(Player player);

    void setRenderDistance(int range);

    List<Player> getPlayerInRange();
}
