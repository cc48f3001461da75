/*
 * Wraps a server EntityTracker. The constructor reads its private tracker entry and range through
 * reflected fields. The methods use these to send the entity's spawn packets to one player, update
 * or clear a player, change the range, and list the players tracking it. renderDistance caches the
 * range so getRenderDistance needs no reflection.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_16_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityTrackerEntry;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final PlayerChunkMap.EntityTracker tracked;
    private final EntityTrackerEntry entity;
    private int renderDistance;
    public RangeManagerImpl(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;

        EntityTrackerEntry temp;
        try {
            // Only IllegalAccessException is caught; in that case entity is left null and
            // renderDistance keeps its default of 0.
            temp = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_EntityTrackerEntry)
                    .get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            temp = null;
        }
        entity = temp;
    }

    @Override
    public void forceSpawn(Player player) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The entry hands each spawn packet to this consumer. Packets with a PLAY clientbound id
        // go through NetworkUtils.send, which may compress them, and any others go straight to the
        // player's network manager.
        entity.a(packet -> {
            Integer id = NetworkUtils.getPacketId(packet);
            if (id == null) {
                nmsPlayer.playerConnection.networkManager.sendPacket(packet);
            } else {
                NetworkUtils.send(player, packet);
            }
        }, nmsPlayer);
    }

    @Override
    public void updatePlayer(Player player) {
        tracked.updatePlayer(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        tracked.clear(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        renderDistance = radius;
        // The cache is set before the reflective write, so if the write fails getRenderDistance
        // reports the new radius while the tracker keeps its old range.
        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        Set<Player> set = new HashSet<>();
        // Builds a fresh set on each call; callers may change it without touching the tracker.
        tracked.trackedPlayers.forEach(entityPlayer -> set.add(entityPlayer.getBukkitEntity()));
        return set;
    }

    @Override
    public int getRenderDistance() {
        return renderDistance;
    }
}
