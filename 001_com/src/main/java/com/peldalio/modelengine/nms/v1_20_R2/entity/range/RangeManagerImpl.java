/*
 * Wraps the server tracker for one entity, taken lazily from a supplier. forceSpawn, updatePlayer,
 * removePlayer, setRenderDistance and getPlayerInRange first call getInstance, which fetches the
 * tracker and reads its serverEntity and range fields by reflection. These methods do nothing
 * while the supplier still yields null. Players added with addTrackedPlayer are kept apart from
 * the tracker's connections and merged into the set that getPlayerInRange returns.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_20_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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

import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;

    /**
     * Null until the supplier yields a tracker; once set it is never fetched again.
     */
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until the tracker's range field has been read.
     */
    private int renderDistance = -1;

    /**
     * playerSet holds manually added players. trackedSet is the set handed out by getPlayerInRange
     * and is refilled in place; being concurrent, it can be iterated while that happens.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        this.entity = entity;
        this.instanceSupplier = instanceSupplier;
        // Tries to fetch the tracker at once; if the supplier returns null, later calls retry.
        getInstance();
    }

    protected void getInstance() {
        if (tracked != null)
            return;
        tracked = instanceSupplier.get();
        if (tracked == null)
            return;
        try {
            // If reading fails, the trace is printed and tracked stays set, so these fields are
            // not read again and keep whatever was assigned before the failure.
            serverEntity = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity).get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forceSpawn(Player player) {
        getInstance();
        if (tracked == null)
            return;

        EntityPlayer packetListener = ((CraftPlayer) player).getHandle();
        // Packets whose id lookup returns null are handed to packetListener.c. Every other packet
        // is sent through NetworkUtils.
        serverEntity.a(packetListener, (Consumer<Packet>) packet -> {
            Integer id = EnumProtocol.b.b(EnumProtocolDirection.b).a(packet);
            if (id == null)
                packetListener.c.b(packet);
            else
                NetworkUtils.send(player, packet);
        });
    }

    @Override
    public void updatePlayer(Player player) {
        getInstance();
        if (tracked == null)
            return;

        tracked.b(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        getInstance();
        if (tracked == null)
            return;
        tracked.a(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int renderDistance) {
        getInstance();
        if (tracked == null)
            return;

        // A negative argument keeps the stored distance but still writes it back. For example,
        // after a read of 48, setRenderDistance(-5) writes 48 again.
        if (renderDistance >= 0) {
            this.renderDistance = renderDistance;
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
        if (tracked == null)
            return ImmutableSet.of();

        // trackedSet is emptied only when entity.bv() is true. Otherwise entries from earlier
        // calls remain, and this call only adds to them.
        if (entity.bv())
            trackedSet.clear();
        // Each connection in tracked.f is mapped to its Bukkit player through
        // p().getBukkitEntity().
        tracked.f.forEach(connection -> trackedSet.add(connection.p().getBukkitEntity()));
        trackedSet.addAll(playerSet);
        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {
        // Needs no tracker, but the player only appears once getPlayerInRange finds one; before
        // that it returns an empty set.
        playerSet.add(player);
    }

    @Override
    public void removeTrackedPlayer(Player player) {
        playerSet.remove(player);
    }

    @Override
    public int getRenderDistance() {
        // Gives -1 until the tracker is read, then the read value or the last non-negative value
        // that setRenderDistance accepted.
        return renderDistance;
    }
}
