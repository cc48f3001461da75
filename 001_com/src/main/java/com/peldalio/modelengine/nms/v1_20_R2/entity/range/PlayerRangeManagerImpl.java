/*
 * Range manager for a player acting as a disguise. It reuses RangeManagerImpl tracking on the
 * player's own server handle. While includeSelf is true, getPlayerInRange also adds the player;
 * getViewers returns the parent's set as is.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    /**
     * Defaults to true, so a new manager reports the player as in range until
     * setIncludeSelf(false) is called.
     */
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        super(((CraftPlayer) player).getHandle(), instanceSupplier);
        this.self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // The parent returns its shared set, not a copy. Self is therefore added to a copy of it.
        Set<Player> players = new HashSet<>(super.getPlayerInRange());
        if (includeSelf)
            players.add(self);
        return players;
    }

    /**
     * Returns the parent's own set rather than a copy, so later refills are visible and changes
     * made here reach the parent.
     */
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
