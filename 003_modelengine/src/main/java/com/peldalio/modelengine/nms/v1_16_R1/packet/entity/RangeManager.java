/*
 * Adapts a chunk map entity tracker to the plugin's range-manager interface. Callers can add or
 * remove viewers directly in its tracked-player collection and change its tracking distance. They
 * can also read the current viewers as Bukkit players.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R1.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManager implements WrapperRangeManager {

    private final PlayerChunkMap.EntityTracker tracked;

    public RangeManager(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
    }

    @Override
    public void addPlayer(Player player) {
        // Stores the server-side player handle, not the Bukkit wrapper.
        tracked.trackedPlayers.add(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        tracked.trackedPlayers.remove(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        try {
            // Reflection writes the tracker's distance field. On an access error the trace is
            // printed and the old distance stays.
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, "trackingDistance").setInt(tracked, radius);
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Player> getPlayerInRange() {
        // A fresh list is built each call, so editing it does not change who is tracked.
        List<Player> list = new ArrayList<>();
        tracked.trackedPlayers.forEach(entityPlayer -> list.add(entityPlayer.getBukkitEntity()));
        return list;
    }
}
