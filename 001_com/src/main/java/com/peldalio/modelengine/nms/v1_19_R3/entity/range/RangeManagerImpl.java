/*
 * Wraps the server's entity tracker for one entity, which it obtains lazily through a Supplier.
 * Callers can force-spawn the entity for a player, add a player to or drop one from the tracker,
 * read or change its range, and list who is in range. Every tracker method first calls
 * getInstance. That method retries the supplier until it returns non-null, then reads the tracker
 * entry and range by reflection. While the supplier gives null, those calls do nothing or return
 * an empty set. Players added with addTrackedPlayer are merged into every in-range result.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_19_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    /**
     * Asked on each getInstance call until it returns a tracker; after that it is not called
     * again.
     */
    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;

    /**
     * -1 means the range was never read, for example because the supplier has not produced a
     * tracker yet or the reflective read threw.
     */
    private int renderDistance = -1;

    /**
     * Players added by hand, kept apart from trackedSet so that clearing trackedSet does not lose
     * them; they are re-added on each query.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        this.entity = entity;
        this.instanceSupplier = tracked;

        getInstance();
    }

    /**
     * Returns at once once a tracker is held. Because tracked is assigned before the reflective
     * reads, a failed read is not retried on later calls.
     */
    protected void getInstance() {
        if (tracked != null)
            return;

        tracked = instanceSupplier.get();

        if (tracked == null)
            return;

        try {
            serverEntity = (EntityTrackerEntry) FieldUtils
                    .getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_serverEntity)
                    .get(tracked);
            renderDistance = FieldUtils
                    .getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range)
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

        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // If the id lookup gives null, the packet is passed to nmsPlayer.b.a. Every other packet is
        // sent through NetworkUtils.
        serverEntity.sendPairingData(packet -> {
            Integer id = EnumProtocol.b.a(EnumProtocolDirection.b, packet);
            if (id == null)
                nmsPlayer.b.a(packet);
            else
                NetworkUtils.send(player, packet);
        }, nmsPlayer);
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
    public void setRenderDistance(int radius) {
        getInstance();

        if (tracked == null)
            return;

        // A negative radius keeps the stored value but still writes it back: with a stored 48,
        // setRenderDistance(-1) writes 48 to the tracker again.
        if (radius >= 0)
            this.renderDistance = radius;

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

        // When entity.bq() is true, the set is emptied first; otherwise earlier entries stay and
        // the tracker's current players are only added on top.
        if (entity.bq())
            trackedSet.clear();

        tracked.f.forEach(serverPlayerConnection -> trackedSet.add(serverPlayerConnection.f().getBukkitEntity()));
        trackedSet.addAll(playerSet);
        // Returns the shared internal set, not a copy, so later calls change what a caller already
        // holds.
        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {
        // Entries here stay in every getPlayerInRange result until removeTrackedPlayer drops them.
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
