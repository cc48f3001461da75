/*
 * Wraps a PlayerChunkMap.EntityTracker and reads two of its fields by reflection: an
 * EntityTrackerEntry used by forceSpawn and an int cached as renderDistance. updatePlayer and
 * removePlayer pass the player's handle to the tracker's b and a. setRenderDistance writes both
 * the cache and the tracker field, and getPlayerInRange builds a fresh set from tracked.f.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final PlayerChunkMap.EntityTracker tracked;
    private final EntityTrackerEntry entity;
    private int renderDistance;

    public RangeManagerImpl(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
        EntityTrackerEntry temp;
        try {
            // Only IllegalAccessException is caught. If either read throws it, entity ends up null
            // even when the first read succeeded. renderDistance keeps its default 0 unless the
            // second read completed.
            temp = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity).get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            temp = null;
        }
        this.entity = temp;
    }

    @Override
    public void forceSpawn(Player player) {
        // player must be a CraftPlayer, or the cast throws.
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        entity.sendPairingData(packet -> {
            // Packets without an id in the protocol are handed to the player's connection instead
            Integer id = EnumProtocol.b.a(EnumProtocolDirection.b, packet);
            if (id == null)
                nmsPlayer.b.a(packet);
            else
                NetworkUtils.send(player, packet);
        }, nmsPlayer);
    }

    @Override
    public void updatePlayer(Player player) {
        tracked.b(((CraftPlayer)player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        tracked.a(((CraftPlayer)player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        // The cache is updated first, so if the reflective write fails, getRenderDistance reports
        // radius while the tracker keeps its old value.
        this.renderDistance = radius;
        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        Set<Player> set = new HashSet<>();
        // A new set is built on each call, so callers can modify it freely. It holds one entry per
        // element of tracked.f.
        tracked.f.forEach(serverPlayerConnection -> set.add(serverPlayerConnection.e().getBukkitEntity()));
        return set;
    }

    @Override
    public int getRenderDistance() {
        // Returns the cached value, not a fresh read of the tracker field.
        return renderDistance;
    }
}
