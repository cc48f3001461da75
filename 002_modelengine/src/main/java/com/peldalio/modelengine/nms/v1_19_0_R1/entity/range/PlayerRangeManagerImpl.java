/*
 * RangeManager.Disguise for a player. It reuses RangeManagerImpl's tracking but, when includeSelf
 * is true (the default), adds the player themselves to getPlayerInRange. getViewers always returns
 * the parent's set without that addition.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Set;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, PlayerChunkMap.EntityTracker tracked) {
        super(tracked);
        this.self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // The parent builds a new HashSet on each call, so adding self changes no tracker state.
        // If self is already present, the set stays the same.
        Set<Player> set = super.getPlayerInRange();
        if(includeSelf)
            set.add(self);
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // This bypasses the override above, so self is never added here.
        return super.getPlayerInRange();
    }

    @Override
    public boolean isIncludeSelf() {
        return includeSelf;
    }

    @Override
    public void setIncludeSelf(boolean include) {
        this.includeSelf = include;
    }
}
