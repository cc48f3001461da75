/*
 * Range manager for a player that can report the player to themselves. getPlayerInRange adds the
 * player on top of the tracked set while includeSelf is on. getViewers gives the parent's set
 * without that addition.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    /**
     * Starts true, so a new manager lists the player among those in range until
     * setIncludeSelf(false) is called.
     */
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        super(((CraftPlayer) player).getHandle(), tracked);
        this.self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // Self is added to a copy of the parent's set, not to that set in place.
        Set<Player> set = new HashSet<>(super.getPlayerInRange());
        if (includeSelf) {
            set.add(self);
        }
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // Returns the parent's own set, not a copy, so the player appears here only if the tracker
        // or addTrackedPlayer put them there.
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
