/*
 * Gives a plugin-facing handle on one entity tracker, the one passed to the constructor. addPlayer
 * and removePlayer put the player's server-side handle field b into, or take it out of, the
 * tracker's field f. getPlayerInRange maps each entry of f, through e(), back to a Bukkit Player.
 * setRenderDistance writes the tracker's int field d by reflection.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Changes the entity tracker's set of player connections in place, so add and remove directly
 * change who is tracked.
 */
public class RangeManager implements WrapperRangeManager {

    private final PlayerChunkMap.EntityTracker tracked;

    public RangeManager(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
    }

    @Override
    public void addPlayer(final Player player) {
        // The cast throws ClassCastException for any Player that is not a CraftPlayer, and nothing
        // is added then.
        tracked.f.add(((CraftPlayer) player).getHandle().b);
    }

    @Override
    public void removePlayer(final Player player) {
        tracked.f.remove(((CraftPlayer) player).getHandle().b);
    }

    @Override
    public void setRenderDistance(final int radius) {
        try {
            // If setInt throws IllegalAccessException, the stack trace is printed and the call
            // returns without changing the field.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "d").setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        // A fresh list is built on each call, so editing it leaves the tracker's entries
        // untouched; its order follows the iteration order of f.
        List<Player> list = new ArrayList<>();
        tracked.f.forEach(connection -> list.add(connection.e().getBukkitEntity()));

        return list;
    }
}
