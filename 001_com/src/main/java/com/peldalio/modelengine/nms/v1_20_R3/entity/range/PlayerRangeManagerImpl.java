/*
 * A range manager for a player's own entity. Viewers are the players the parent tracker reports.
 * getPlayerInRange also includes the player themselves unless setIncludeSelf(false) has been
 * called.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    /**
     * Defaults to true, so the player counts as in range of their own entity until this is turned
     * off.
     */
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        super(((CraftPlayer) player).getHandle(), instanceSupplier);
        this.self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // Copies the set because the parent returns its live trackedSet; adding self directly
        // would leave self in that shared set permanently.
        Set<Player> set = new HashSet<>(super.getPlayerInRange());
        if (includeSelf)
            set.add(self);
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        // Never contains self unless the tracker itself reports it, whatever includeSelf is set
        // to.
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
