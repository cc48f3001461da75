/*
 * Wraps an entity tracker obtained lazily from a supplier and exposes spawning, per-player
 * updates, render distance and the set of players in range. Each tracker-dependent method calls
 * getInstance first; that method retries the supplier until it yields a tracker, then reads the
 * tracker's server entity and range through reflection. While no tracker exists, those methods do
 * nothing, or return an empty set. Players in range combine the tracker's own entries with players
 * added by hand through addTrackedPlayer.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_19_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    /**
     * Called on each getInstance until it returns non-null; after that the cached tracker is used
     * and the supplier is never called again.
     */
    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until the tracker's range field is read, so getRenderDistance returns -1 while no
     * tracker has been found.
     */
    private int renderDistance = -1;
    /**
     * Players added by hand; the concurrent set lets adds, removes and iteration overlap without
     * ConcurrentModificationException.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    /**
     * Reused as the result of getPlayerInRange and returned directly, so callers hold a set that
     * changes on later calls.
     */
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        this.entity = entity;
        this.instanceSupplier = instanceSupplier;
        // Only a first attempt; if the supplier returns null now, every tracker-dependent method
        // retries.
        getInstance();
    }

    protected void getInstance() {
        if (tracked != null) {
            return;
        }

        tracked = instanceSupplier.get();
        if (tracked == null) {
            return;
        }

        // On IllegalAccessException the trace is printed but tracked stays set, so these reads are
        // not retried on later calls.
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
        if (tracked == null) {
            return;
        }

        EntityPlayer p = ((CraftPlayer) player).getHandle();
        // Each packet sendPairingData produces for p is routed individually by the check inside
        // the lambda.
        serverEntity.sendPairingData((packet -> {
            // Packets the EnumProtocol.b lookup returns null for are passed to p.b.a; all others
            // go through NetworkUtils.send.
            if (EnumProtocol.b.a(EnumProtocolDirection.b, packet) == null) {
                p.b.a(packet);
            } else {
                NetworkUtils.send(player, packet);
            }
        }), p);
    }

    @Override
    public void updatePlayer(Player player) {
        getInstance();
        if (tracked == null) {
            return;
        }

        tracked.b(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        getInstance();
        if (tracked == null) {
            return;
        }

        tracked.a(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int distance) {
        getInstance();
        if (tracked == null) {
            return;
        }

        // A negative distance keeps the stored value but still writes it back; after a read of 64,
        // setRenderDistance(-1) writes 64 to the tracker again.
        if (distance >= 0) {
            renderDistance = distance;
        }
        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, renderDistance);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        getInstance();
        if (tracked == null) {
            return ImmutableSet.of();
        }

        // Entries are removed only when entity.br() is true; otherwise earlier players stay and
        // new ones are only added on top.
        if (entity.br()) {
            trackedSet.clear();
        }
        // Every element of tracked.f is turned into a Bukkit entity through e() and cast to
        // Player.
        tracked.f.forEach(e -> trackedSet.add((Player) e.e().getBukkitEntity()));
        // Players added by hand are included even when the tracker does not list them.
        trackedSet.addAll(playerSet);

        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {
        playerSet.add(player);
    }

    @Override
    public void removeTrackedPlayer(Player player) {
        playerSet.remove(player);
    }

    @Override
    public int getRenderDistance() {
        return renderDistance;
    }
}
