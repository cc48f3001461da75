/*
 * Range manager for a player's own entity that can count that player among its viewers.
 * getPlayerInRange adds the player while includeSelf is set, which is true by default. getViewers
 * always reports only the other players.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        super(((CraftPlayer) player).getHandle(), tracked);
        self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        Set<Player> set = super.getPlayerInRange();
        // The parent returns its own live set, so the player is added to a copy. Adding to the
        // parent's set directly would leave the player in it after includeSelf is turned off.
        if (includeSelf) {
            set = new HashSet<>(set);
            set.add(self);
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
