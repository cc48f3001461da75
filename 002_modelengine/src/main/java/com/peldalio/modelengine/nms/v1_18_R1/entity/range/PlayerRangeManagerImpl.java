/*
 * Adds the player this manager was built for to RangeManagerImpl's tracked-player set.
 * getPlayerInRange includes that player unless includeSelf is turned off, while getViewers returns
 * only the tracker's own players.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Set;

import net.minecraft.server.level.PlayerChunkMap;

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
        // The parent builds a new HashSet on each call, so adding self here leaves the tracker
        // unchanged.
        Set<Player> set = super.getPlayerInRange();
        if(includeSelf)
            set.add(self);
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
