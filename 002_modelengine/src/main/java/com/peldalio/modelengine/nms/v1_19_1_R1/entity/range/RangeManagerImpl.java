/*
 * Wraps a PlayerChunkMap.EntityTracker. The constructor reads its serverEntity and range fields by
 * reflection through NMSFields names. forceSpawn hands pairing packets for one player to the
 * EntityTrackerEntry. updatePlayer and removePlayer call the tracker's b and a with the player's
 * handle. setRenderDistance writes the range field back, and getPlayerInRange converts tracked.f
 * into Bukkit players.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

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

    @Getter
    private int renderDistance;

    public RangeManagerImpl(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;

        EntityTrackerEntry temp;
        try {
            temp = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity).get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // If either reflective read throws, entity ends up null and renderDistance keeps its
            // default of 0. This holds even when the first read had already succeeded.
            temp = null;
        }
        entity = temp;
    }

    @Override
    public void forceSpawn(Player player) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        entity.sendPairingData(packet -> {
            // A packet that maps to no id is handed to nmsPlayer.b.a; every other packet
            // reaches NetworkUtils.send.
            Integer id = EnumProtocol.b.a(EnumProtocolDirection.b, packet);
            // id is a boxed Integer compared with null, so an id of 0 still goes to
            // NetworkUtils.send.
            if (id == null)
                nmsPlayer.b.a(packet);
            else
                NetworkUtils.send(player, packet);
        }, nmsPlayer);
    }

    @Override
    public void updatePlayer(Player player) {
        tracked.b(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        tracked.a(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        // The cached value is set before the reflective write. If the write fails,
        // getRenderDistance reports radius while tracked keeps its old range.
        renderDistance = radius;
        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // A new set on each call lets callers such as PlayerRangeManagerImpl add to the result
        // without touching tracked.f.
        Set<Player> set = new HashSet<>();
        tracked.f.forEach(serverPlayerConnection -> set.add(serverPlayerConnection.f().getBukkitEntity()));
        return set;
    }
}
