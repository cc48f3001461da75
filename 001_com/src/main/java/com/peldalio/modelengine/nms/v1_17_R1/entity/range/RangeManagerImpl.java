/*
 * Gives range operations for one entity, using a server entity tracker that a supplier provides
 * lazily. Each operation first calls getInstance. While the supplier returns null, that operation
 * does nothing or returns an empty set. Once the tracker is resolved, reflection reads its tracker
 * entry and range once. Players added by hand are kept apart from the tracker and merged into
 * every range query.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_17_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    /**
     * Can be queried on many calls, until it first returns a non-null tracker.
     */
    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until the range field is read from a resolved tracker.
     */
    private int renderDistance = -1;
    /**
     * Holds players added by hand; concurrent sets allow access from more than one thread.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    /**
     * Is returned itself by getPlayerInRange, so callers get a set that later calls refill.
     */
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl (Entity entity, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        this.entity = entity;
        this.instanceSupplier = tracked;

        // Tries to resolve at construction; if the supplier gives null, later calls try again.
        getInstance();
    }

    protected void getInstance() {
        // A resolved tracker is kept for good, and the supplier is not asked again.
        if(tracked != null)
            return;

        tracked = instanceSupplier.get();
        if(tracked == null)
            return;


        try {
            // If the reflective read throws, the trace is printed and tracked stays set, so later
            // calls do not retry this read.
            serverEntity = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity).get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forceSpawn(Player player) {
        getInstance();
        if(tracked == null)
            return;

        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        // The tracker entry produces this entity's spawn packets for the one player. Each registered
        // packet is routed through NetworkUtils.
        serverEntity.a((Consumer<Packet<?>>) packet -> {
            // Looks up the packet's id in the protocol table for this direction; packets with an
            // id go through NetworkUtils.send.
            Integer id = EnumProtocol.b.a(EnumProtocolDirection.b, packet);
            if(id == null) {
                // Packet has no registered id; hand it to the connection directly instead
                nmsPlayer.b.sendPacket(packet);
                return;
            }

            NetworkUtils.send(player, packet);
        }, nmsPlayer);
    }

    @Override
    public void updatePlayer(Player player) {
        getInstance();
        if(tracked == null)
            return;

        tracked.updatePlayer(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        getInstance();
        if(tracked == null)
            return;

        tracked.clear(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        getInstance();
        if(tracked == null)
            return;

        // A negative radius keeps the stored value, so after 64 was read, setRenderDistance(-5)
        // writes 64 back to the tracker.
        if(radius >= 0)
            renderDistance = radius;

        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, renderDistance);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        getInstance();
        if(tracked == null)
            return ImmutableSet.of();

        // The set is only cleared while the entity is alive; for a dead entity, the old entries
        // stay and new ones pile up.
        if(entity.isAlive())
            trackedSet.clear();

        // Each entry of the tracker's f collection is mapped through d() to its Bukkit player.
        tracked.f.forEach(serverPlayerConnection -> trackedSet.add(serverPlayerConnection.d().getBukkitEntity()));
        // Players added by hand are merged in on every call, whatever the tracker says.
        trackedSet.addAll(playerSet);

        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {
        // Only the manual set is changed; the tracker itself is not told.
        playerSet.add(player);
    }

    @Override
    public void removeTrackedPlayer(Player player) {
        playerSet.remove(player);
    }

    @Override
    public int getRenderDistance() {
        // Returns -1 if no tracker has been resolved yet.
        return renderDistance;
    }
}
