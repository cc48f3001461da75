/*
 * Extends RangeManagerImpl for one player. getPlayerInRange adds that player to the parent's set
 * while includeSelf is true, which is the default. getViewers always returns the parent's set with
 * nothing added.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.entity.Player;

public class PlayerRangeManagerImpl extends RangeManagerImpl implements RangeManager.Disguise {

    private final Player self;
    @Setter @Getter
    private boolean includeSelf = true;

    public PlayerRangeManagerImpl(Player player, PlayerChunkMap.EntityTracker tracked) {
        super(tracked);
        self = player;
    }

    @Override
    public Set<Player> getPlayerInRange() {
        Set<Player> set = super.getPlayerInRange();
        // Adding here does not affect later calls, since the parent builds a new HashSet on every
        // call. A self already present is not duplicated.
        if (includeSelf)
            set.add(self);
        return set;
    }

    @Override
    public Set<Player> getViewers() {
        return super.getPlayerInRange();
    }
}
