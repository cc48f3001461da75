/*
 * Adapts an NMS entity tracker to the plugin's range-manager interface by working directly on its
 * `trackedPlayers` set. Players are added and removed by their server handle. The tracking
 * distance is written through reflection, and the in-range query returns a fresh list of Bukkit
 * players.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManager implements WrapperRangeManager {

    private final PlayerChunkMap.EntityTracker tracked;

    public RangeManager(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
    }

    @Override
    public void addPlayer(final Player player) {
        // Because `trackedPlayers` is a set, adding a player who is already tracked changes
        // nothing.
        tracked.trackedPlayers.add(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(final Player player) {
        tracked.trackedPlayers.remove(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(final int radius) {
        try {
            // Writes the tracker's `trackingDistance` field by reflection; if access fails, the
            // trace is printed and the distance stays as it was.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "trackingDistance").setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        // Builds a new list, so callers can change it without touching the tracker's set.
        List<Player> list = new ArrayList<>();
        tracked.trackedPlayers.forEach(entityPlayer -> list.add(entityPlayer.getBukkitEntity()));
        
        return list;
    }
}
