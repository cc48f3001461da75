/*
 * Range manager for a real player, built on that player's server handle. getPlayerInRange adds the
 * player to the inherited viewer set while includeSelf is true, which is the default. getViewers
 * always leaves the player out.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        super(((CraftPlayer) player).getHandle(), tracked);
        this.self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // to include the player with this range manager
        Set<Player> set = new HashSet<>(super.getPlayerInRange());
        // The set was copied first, so adding self never alters the parent's reused set.
        if (includeSelf)
            set.add(self);
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // This is the parent's shared set itself, not a copy, so later calls to getPlayerInRange
        // change what callers hold.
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
