/*
 * Controls which players a server entity tracker sends updates to, and reads that set back.
 * addPlayer and removePlayer edit the tracker's tracked-player set directly. setRenderDistance
 * writes its tracking distance by reflection, and getPlayerInRange converts the set into Bukkit
 * players.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_15_R1.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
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
            // If access fails, the trace is printed and the tracking distance stays as it was.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "trackingDistance").setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        List<Player> list = new ArrayList<>();
        // The list is built at call time, so later changes to the tracked set do not show up in
        // it.
        tracked.trackedPlayers.forEach(entityPlayer -> list.add(entityPlayer.getBukkitEntity()));
        return list;
    }
}
