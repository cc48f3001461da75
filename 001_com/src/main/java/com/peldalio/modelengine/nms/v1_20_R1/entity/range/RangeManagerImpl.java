/*
 * Wraps the tracker that the supplier returns for one entity. It forwards single players to it,
 * forces spawn packets to a player, and reads or overrides its range. Every tracker-based method
 * first calls getInstance. That method caches the tracker once the supplier returns non-null and
 * reads the tracker's server entity and range fields by reflection. Until then, those methods do
 * nothing or return an empty set. A separate playerSet holds players added by hand, and
 * getPlayerInRange merges them with the tracker's own players into trackedSet.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_20_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until the tracker's range field has been read.
     */
    private int renderDistance = -1;
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        this.entity = entity;
        this.instanceSupplier = instanceSupplier;
        getInstance();
    }

    /**
     * A null supplier result leaves tracked null, so the next call asks the supplier again. Once
     * tracked is set, this method returns at once and never re-reads the fields.
     */
    protected void getInstance() {
        if (tracked != null)
            return;

        tracked = instanceSupplier.get();
        if (tracked == null) {
            return;
        }
        try {
            serverEntity = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity)
                    .get(tracked);
            renderDistance = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range)
                    .getInt(tracked);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forceSpawn(Player player) {
        getInstance();

        if (tracked == null)
            return;

        EntityPlayer nPlayer = ((CraftPlayer) player).getHandle();
        // Packets are routed by whether EnumProtocol.b gives them an id for direction b. A null id
        // sends the packet through nPlayer.c.a; otherwise it goes through NetworkUtils.send.
        serverEntity.a(nPlayer, packet -> {
            Integer packetid = EnumProtocol.b.a(EnumProtocolDirection.b, packet);
            if (packetid == null)
                nPlayer.c.a(packet);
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
    public void setRenderDistance(int value) {
        getInstance();

        if (tracked == null)
            return;

        // A negative value re-applies the stored range. Example: with renderDistance 48,
        // setRenderDistance(-5) writes 48 to the tracker, while setRenderDistance(64) stores and
        // writes 64.
        if (value >= 0)
            renderDistance = value;

        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range)
                    .setInt(tracked, renderDistance);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        getInstance();

        if (tracked == null)
            return ImmutableSet.of();

        if (entity.bs_2()) {
            // Rebuild the tracked set from scratch
            trackedSet.clear();
        }

        // When bs_2() is false the set is not cleared, so players added by earlier calls remain
        // alongside the current ones. Each element of tracked.f is mapped through
        // f().getBukkitEntity(). The same concurrent set instance is returned every time.
        tracked.f.forEach(conn -> trackedSet.add(conn.f().getBukkitEntity()));
        trackedSet.addAll(playerSet);
        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {
        // Players added here stay in every getPlayerInRange result until removeTrackedPlayer is
        // called, whatever the tracker reports.
        playerSet.add(player);
    }

    @Override
    public void removeTrackedPlayer(Player player) {
        playerSet.remove(player);
    }

    @Override
    public int getRenderDistance() {
        // Does not call getInstance, so it returns -1 until another method has loaded the tracker.
        return renderDistance;
    }
}
