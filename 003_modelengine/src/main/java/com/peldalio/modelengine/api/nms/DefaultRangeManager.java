/*
 * Range manager for an entity the server does not track (yet): the players in range are the ones
 * added and not removed since, kept as a set like a tracker's. With no tracker there is no
 * distance to set.
 */
package com.peldalio.modelengine.api.nms;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class DefaultRangeManager implements WrapperRangeManager {

    private final Set<Player> players = ConcurrentHashMap.newKeySet();

    @Override
    public void addPlayer(Player player) {
        players.add(player);
    }

    @Override
    public void removePlayer(Player player) {
        players.remove(player);
    }

    @Override
    public void setRenderDistance(int range) {
    }

    /**
     * A new list, so changing it never changes the set.
     */
    @Override
    public List<Player> getPlayerInRange() {
        return new ArrayList<>(players);
    }
}
