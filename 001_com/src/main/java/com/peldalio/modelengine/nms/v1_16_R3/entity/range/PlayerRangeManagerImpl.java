/*
 * Wraps a player's own tracker-backed range manager so the player can be counted among their own
 * viewers. getPlayerInRange adds the player to the parent's viewer set while includeSelf is true,
 * which it is by default. getViewers always returns the parent's set without the player.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        // The Bukkit player is unwrapped to its server handle so the parent tracks that entity.
        super(((CraftPlayer) player).getHandle(), tracked);

        this.self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // The parent returns its shared set, so self is added to a copy of it.
        Set<Player> set = new HashSet<>(super.getPlayerInRange());
        if(includeSelf)
            set.add(self);
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // Returns the parent's shared, mutable set directly, so self is never added here whatever
        // includeSelf holds.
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
