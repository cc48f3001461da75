/*
 * Wraps a server entity tracker so model code can add or remove tracked players, change the
 * tracking distance, and read the tracked players as Bukkit players.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_14_R1.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManager implements WrapperRangeManager {

    private final PlayerChunkMap.EntityTracker tracked;

    public RangeManager(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
    }

    @Override
    public void addPlayer(Player player) {
        // This only changes the tracker's player collection; no spawn or destroy packets are sent
        // here.
        tracked.trackedPlayers.add(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {

        tracked.trackedPlayers.remove(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {

        try {
            // The field is reached by reflection using its name. If access fails, the stack trace
            // is printed and the distance stays as it was.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "trackingDistance").setInt(tracked, radius);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        // A new list is built on each call, so callers can change it without touching the tracker.
        List<Player> list = new ArrayList<>();
        this.tracked.trackedPlayers.forEach(entityPlayer -> list.add(entityPlayer.getBukkitEntity()));
        return list;
    }
}
