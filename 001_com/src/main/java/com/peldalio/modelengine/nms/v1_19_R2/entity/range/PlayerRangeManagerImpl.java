/*
 * Extends RangeManagerImpl for a player's own entity so the player can count as being in range of
 * themselves. getPlayerInRange adds the player to the parent's result while includeSelf is true
 * (the default), and getViewers returns the parent's result without that addition.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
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
        // The parent returns its shared trackedSet, so a copy is made; adding self straight to it
        // would leave the player in that set for later calls.
        Set<Player> set = new HashSet<>(super.getPlayerInRange());
        if (includeSelf) {
            set.add(self);
        }
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // Ignores includeSelf and returns the parent's live set, not a copy.
        return super.getPlayerInRange();
    }

    @Override
    public boolean isIncludeSelf() {
        return includeSelf;
    }

    @Override
    public void setIncludeSelf(boolean b) {
        includeSelf = b;
    }
}
