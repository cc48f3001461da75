/*
 * Range manager for a player whose own handle is tracked through RangeManagerImpl. Two views of
 * the same tracking are exposed: getPlayerInRange can add the player themself (on by default),
 * while getViewers reports only what the parent tracks.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    private boolean includeSelf = true;
    public PlayerRangeManagerImpl(Player self, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        super(((CraftPlayer) self).getHandle(), instanceSupplier);
        this.self = self;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // Copies first because the parent returns its own live trackedSet, so adding self directly
        // would leave the player in it for later calls and for getViewers.
        Set<Player> players = new HashSet<>(super.getPlayerInRange());
        if (includeSelf)
            players.add(self);
        return players;
    }

    @Override
    public Set<Player> getViewers() {
        // Returns the parent's live set, not a copy, so changes made through it affect later range
        // queries.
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
