/*
 * Wraps a server EntityTracker that a supplier may not yet be able to provide. Most public methods
 * first call getInstance, which caches the tracker once it is non-null and reads its serverEntity
 * and range fields by reflection. While the supplier still yields null, those methods do nothing
 * or return an empty set, and the next call tries again. Players added by hand live in playerSet
 * and are merged into the result of each range query.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.range;

import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_18_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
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
    /**
     * Concurrent sets, so callers may iterate the returned set while it is being changed.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();


    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        this.entity = entity;
        this.instanceSupplier = instanceSupplier;
        getInstance();
    }

    /**
     * If reflection throws after tracked is set, serverEntity stays null and renderDistance stays
     * -1, and no later call retries because tracked is already non-null.
     */
    protected void getInstance() {
        if (tracked != null)
            return;

        tracked = instanceSupplier.get();
        if (tracked == null)
            return;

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
        if (tracked == null)
            return;

        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // Sends this entity's pairing packets only to the given player, without adding them to the
        // tracker.
        serverEntity.sendPairingData(packet -> {
            // Packets this lookup returns null for are handed to entityPlayer.b.a; every other
            // packet is sent through NetworkUtils.
            if (EnumProtocol.b.a(EnumProtocolDirection.b, packet) == null)
                entityPlayer.b.a(packet);
            else
                NetworkUtils.send(player, packet);
        }, entityPlayer);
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

        // A negative argument keeps the stored distance but still writes it back, so
        // setRenderDistance(-1) after a read of 32 rewrites 32 into the tracker.
        if (renderDistance >= 0)
            this.renderDistance = renderDistance;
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
            return Sets.newHashSet();

        // The set is only cleared when bl() is true; otherwise players gathered by earlier calls
        // stay in it, even after their connections leave tracked.f.
        if (entity.bl())
            trackedSet.clear();
        tracked.f.forEach(connection -> {
            trackedSet.add(connection.e().getBukkitEntity());
        });
        // Hand-added players are merged in on every call, so they count as in range whether or not
        // the tracker sees them.
        trackedSet.addAll(playerSet);
        // Returns the live field, not a copy.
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
        // Does not call getInstance, so this stays -1 until some other method has resolved the
        // tracker.
        return renderDistance;
    }
}
