/*
 * Wraps one PlayerChunkMap tracker. The constructor reads its server entry and range through
 * FieldUtils with NMSFields names. forceSpawn sends that entry's pairing packets to one player,
 * and updatePlayer and removePlayer pass a player's handle to the tracker. setRenderDistance
 * writes the range back. getPlayerInRange turns the tracker's f connections into Bukkit players.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.range;

import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_18_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final PlayerChunkMap.EntityTracker tracked;
    private final EntityTrackerEntry entity;
    /**
     * Cached copy of the tracker's range; getRenderDistance returns it without re-reading the
     * field.
     */
    private int renderDistance;

    public RangeManagerImpl(PlayerChunkMap.EntityTracker tracked) {
        this.tracked = tracked;
        EntityTrackerEntry temp;
        try {
            temp = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity).get(tracked);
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
        entity.sendPairingData(packet -> {
            // Packets with no id in this protocol table are passed only to nmsPlayer.b.a.
            // Packets that have an id go only through NetworkUtils.send.
            Integer id = EnumProtocol.b.a(EnumProtocolDirection.b, packet);
            if(id == null)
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
        // Set before the reflective write, so the cached value changes even when that write
        // throws.
        renderDistance = radius;
        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, radius);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        // A new set on each call, so callers such as the disguise subclass can add to it freely.
        Set<Player> set = new HashSet<>();
        tracked.f
                .forEach(serverPlayerConnection -> set.add(serverPlayerConnection.d().getBukkitEntity()));
        return set;
    }

    @Override
    public int getRenderDistance() {
        return renderDistance;
    }
}
