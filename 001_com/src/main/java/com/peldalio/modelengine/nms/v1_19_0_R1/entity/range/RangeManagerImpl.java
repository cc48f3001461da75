/*
 * Wraps the server tracker of one entity, fetched lazily from a supplier. Through it the manager
 * forces pairing packets to a player, adds or removes players, changes the tracking range and
 * lists the players in range. Every operation that needs the tracker first calls getInstance, and
 * does nothing (or returns an empty set) while the supplier still yields null. Players added with
 * addTrackedPlayer are merged into the reported in-range set alongside those the tracker itself
 * holds.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;

    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until the tracker is found and its range has been read by reflection.
     */
    private int renderDistance = -1;

    /**
     * Players added by hand through addTrackedPlayer, kept apart so they are re-added each time
     * trackedSet is cleared and refilled.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        this.entity = entity;
        this.instanceSupplier = instanceSupplier;

        getInstance();
    }

    /**
     * Returns at once when a tracker is already cached. If the supplier gives null, tracked stays
     * null and the next call tries again. On IllegalAccessException the trace is printed and
     * serverEntity and renderDistance keep their current values.
     */
    protected void getInstance() { // lazily fetches the tracker, since it may not exist yet
        if (tracked != null) return;
        tracked = this.instanceSupplier.get();
        if (tracked == null) return;

        try {
            serverEntity = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity).get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forceSpawn(Player player) {
        getInstance();
        if (tracked == null) return;

        EntityPlayer handle = ((CraftPlayer)player).getHandle();
        // sendPairingData hands each pairing packet to this callback, so the route below is chosen
        // packet by packet.
        serverEntity.sendPairingData(packet -> {
            // Packets that are not listed for this direction go through handle.b.a instead.
            if (EnumProtocol.b.a(EnumProtocolDirection.b, packet) == null) { // if class in packet is not a listed packet
                handle.b.a(packet);
            } else {
                NetworkUtils.send(player, packet);
            }
        }, handle);
    }

    @Override
    public void updatePlayer(Player player) {
        getInstance();
        if (tracked == null) return;

        tracked.b(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        getInstance();
        if (tracked == null) return;

        tracked.a(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int range) {
        getInstance();
        if (tracked == null) return;

        // A negative range keeps the stored value but still writes it back, so
        // setRenderDistance(-1) re-applies the stored range to the tracker.
        if (range >= 0) {
            this.renderDistance = range;
        }

        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, this.renderDistance);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        getInstance();
        if (tracked == null) return ImmutableSet.of();

        // Entries gathered on earlier calls stay in trackedSet. The set is emptied only when this
        // check is true, and it is then refilled from the tracker's current connections and from
        // playerSet.
        if (entity.bp_2()) { // if removed
            trackedSet.clear();
        }
        tracked.f.forEach(connection -> trackedSet.add(connection.e().getBukkitEntity()));
        trackedSet.addAll(playerSet);
        // The internal concurrent set itself is returned, not a copy.
        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {
        this.playerSet.add(player);
    }

    @Override
    public void removeTrackedPlayer(Player player) {
        this.playerSet.remove(player);
    }

    @Override
    public int getRenderDistance() {
        return this.renderDistance;
    }
}
