/*
 * Extends RangeManagerImpl for a player entity so the player can count among those in range. While
 * includeSelf is set, getPlayerInRange adds the player to a copy of the parent's result.
 * getViewers always returns the parent's result unchanged.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    /**
     * True by default, so a new manager reports the player to itself until setIncludeSelf(false)
     * is called.
     */
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        // The player's CraftPlayer handle becomes the entity the parent tracks.
        super(((CraftPlayer) player).getHandle(), instanceSupplier);
        self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // Copy so that self is not added to the shared (or immutable) viewer set
        Set<Player> viewers = new HashSet<>(super.getPlayerInRange());
        if (includeSelf) {
            viewers.add(self);
        }
        return viewers;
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
