/*
 * Adapts an NMS entity tracker to the plugin's range-manager interface using the tracker's
 * `trackedPlayerMap`, which is keyed by server player handle. Adds and removes go through that
 * map, and the tracking distance is set by reflection. The in-range query reads the separate
 * `trackedPlayers` collection and copies it into a new list of Bukkit players.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity.airplane;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PaperRangeManager implements WrapperRangeManager {

    private final PlayerChunkMap.EntityTracker tracked;

    public PaperRangeManager(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
    }

    @Override
    public void addPlayer(final Player player) {
        // `putIfAbsent` leaves an existing entry in place, so adding the same player twice keeps a
        // single mapping.
        tracked.trackedPlayerMap.putIfAbsent(((CraftPlayer) player).getHandle(),true);
    }

    @Override
    public void removePlayer(final Player player) {
        tracked.trackedPlayerMap.remove(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(final int radius) {
        try {
            // Same reflective write of `trackingDistance`; an `IllegalAccessException` is only
            // printed and leaves the old radius in place.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "trackingDistance").setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        List<Player> list = new ArrayList<>();
        // Reads `trackedPlayers` rather than the map used by `addPlayer` and `removePlayer`, and
        // copies each handle's Bukkit entity into a new list.
        tracked.trackedPlayers.forEach(entityPlayer -> list.add(entityPlayer.getBukkitEntity()));
        return list;
    }
}
