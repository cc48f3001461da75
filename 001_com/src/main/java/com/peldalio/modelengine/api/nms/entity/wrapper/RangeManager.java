/*
 * Declares how a model's visibility to nearby players is managed: spawning for, updating and
 * removing players, a render distance and the set of players in range, with a nested Disguise
 * adding a self-inclusion flag and a viewer set.
 */
package com.peldalio.modelengine.api.nms.entity.wrapper;

import com.peldalio.modelengine.api.nms.entity.impl.EmptyRangeManager;

import java.util.Set;

import org.bukkit.entity.Player;

public interface RangeManager {

    void forceSpawn(Player player);

    void updatePlayer(Player player);

    void removePlayer(Player player);

    void setRenderDistance(int distance);

    int getRenderDistance();

    Set<Player> getPlayerInRange();

    /**
     * Interface fields are implicitly public static final, so every user of the interface shares
     * this one instance.
     */
    EmptyRangeManager EMPTY = new EmptyRangeManager();

    interface Disguise {
        void setIncludeSelf(boolean includeSelf);

        boolean isIncludeSelf();

        Set<Player> getViewers();
    }
}
