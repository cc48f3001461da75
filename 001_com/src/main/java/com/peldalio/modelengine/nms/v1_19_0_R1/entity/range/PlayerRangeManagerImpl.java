/*
 * Range manager for a player entity that can count that player among those in range.
 * getPlayerInRange adds the player to a copy of the tracker-derived set while includeSelf is on,
 * and getViewers returns the tracker-derived set without that addition.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    /**
     * Defaults to true, so a new manager reports the player as in range until
     * setIncludeSelf(false) is called.
     */
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player self, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        super(((CraftPlayer) self).getHandle(), instanceSupplier);
        this.self = self;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // The parent returns its own internal set rather than a copy, so the player is added to
        // a copy of that set.
        Set<Player> set = new HashSet<>(super.getPlayerInRange());
        if (this.includeSelf)
            set.add(self);
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // Returns the parent's own set, or an empty immutable set while no tracker exists, and
        // never includes the player through includeSelf.
        return super.getPlayerInRange();
    }

    @Override
    public boolean isIncludeSelf() {
        return this.includeSelf;
    }

    @Override
    public void setIncludeSelf(boolean flag) {
        this.includeSelf = flag;
    }
}
