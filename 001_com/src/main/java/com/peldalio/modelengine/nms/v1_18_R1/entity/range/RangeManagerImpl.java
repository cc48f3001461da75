/*
 * Reports and controls which players see an entity, through the entity tracker that a Supplier
 * provides. The tracker is fetched lazily. Once found, it is cached along with two fields read
 * from it by reflection. Every public tracker operation first retries getInstance and does nothing
 * while the supplier still returns null. Players added by hand are merged into the tracker's own
 * viewers when the set is read.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_18_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    /**
     * Asked again on each getInstance call until it yields a non-null tracker.
     */
    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until the tracker's range field has been read.
     */
    private int renderDistance = -1;

    /**
     * Players added by hand through addTrackedPlayer, kept apart from the tracker's own viewers.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();

    // reused set that is returned by getPlayerInRange
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        this.entity = entity;
        this.instanceSupplier = tracked;
        getInstance();
    }

    /**
     * After a non-null tracker is cached, later calls return at once and the supplier is never
     * asked again. If reflection throws, the exception is only printed, so serverEntity and
     * renderDistance keep their previous values.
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

        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        serverEntity.sendPairingData(packet -> {
            // Packets without an id in the clientbound play protocol
            // are passed to the player's connection directly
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

        // A negative radius keeps the stored value but still writes it back. For example,
        // setRenderDistance(-1) after the range was set to 48 writes 48 again.
        if (radius >= 0)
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
        // When no tracker exists yet, an empty immutable set is returned instead of the shared
        // set.
        if (tracked == null)
            return ImmutableSet.of();

        // The set is emptied only when entity.bl() is true. Otherwise the players from earlier
        // calls stay in it and the new ones are added on top.
        if (entity.bl()) {
            trackedSet.clear();
        }
        tracked.f.forEach(serverPlayerConnection -> trackedSet.add(serverPlayerConnection.d().getBukkitEntity()));
        trackedSet.addAll(playerSet);
        // The same concurrent set is returned on every call, so callers see its later changes.
        return trackedSet;
    }

    @Override
    public void addTrackedPlayer(Player player) {

        // Hand-added players appear in getPlayerInRange until removeTrackedPlayer is called.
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
