/*
 * Range manager for a disguised player. While includeSelf is true (the default), getPlayerInRange
 * adds the player themself to the tracked viewers. getViewers always returns only the tracked
 * players.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Set;

import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, PlayerChunkMap.EntityTracker tracked) {
        super(tracked);
        self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // The parent builds a new HashSet on each call, so adding self here leaves the tracker's
        // own set unchanged.
        Set<Player> set = super.getPlayerInRange();
        if (includeSelf) {
            set.add(self);
            return set;
        }
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        return super.getPlayerInRange();
    }


    @Override
    public boolean isIncludeSelf() {
        return includeSelf;
    }

    @Override
    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
