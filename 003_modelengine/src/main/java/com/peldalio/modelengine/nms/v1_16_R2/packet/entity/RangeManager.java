/*
 * Adapts a server entity tracker to the plugin's range interface so callers can add or remove
 * viewing players, change the tracking distance and list the players currently tracked.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R2.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManager implements WrapperRangeManager {

    private final PlayerChunkMap.EntityTracker tracked;
    public RangeManager(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
    }

    @Override
    public void addPlayer(Player player) {
        tracked.trackedPlayers.add(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        tracked.trackedPlayers.remove(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        try {
            // Writes the tracker's trackingDistance field by reflection; on IllegalAccessException
            // the trace is printed and the distance stays as it was.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "trackingDistance").setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        // Builds a new list on each call, so callers can change it without touching the tracker's
        // own set.
        List<Player> list = new ArrayList<>();
        tracked.trackedPlayers.forEach(entityPlayer ->
                list.add(entityPlayer.getBukkitEntity())
        );
        return list;
    }

}
