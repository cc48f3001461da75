/*
 * Drives a server entity tracker, fetched lazily from a supplier, to spawn, update or remove the
 * entity for players and to read or change its tracking range. Most operations first call
 * getInstance and return early while no tracker is available yet. Viewer sets merge the tracker's
 * players with players registered by hand through addTrackedPlayer.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_16_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityTrackerEntry;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Stays -1 until it is read from the tracker.
     */
    private int renderDistance = -1;

    /**
     * Players registered by hand; getPlayerInRange merges them in on every call.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    /**
     * Reused on every call and handed out as is, so callers share this one set.
     */
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        this.entity = entity;
        this.instanceSupplier = tracked;
        getInstance();
    }

    /**
     * Called again on each operation until the supplier yields a tracker; once one is cached it is
     * never fetched again. The entry and range are read by reflection only on that first success.
     */
    protected void getInstance() {
        if(tracked != null)
            return;

        tracked = instanceSupplier.get();
        if(tracked == null)
            return;

        try {
            serverEntity = (EntityTrackerEntry) FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_EntityTrackerEntry).get(tracked);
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
        // Every packet given to this consumer is routed by whether NetworkUtils knows its id.
        serverEntity.a(packet -> {
            Integer id = NetworkUtils.getPacketId(packet);
            // Packets without a known id are written straight to the connection
            if(id == null)
                nmsPlayer.playerConnection.networkManager.sendPacket(packet);
            else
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

        // A negative radius keeps the stored distance but still writes it back, so after reading
        // 64, setRenderDistance(-1) rewrites 64.
        if(radius >= 0)
            this.renderDistance = radius;

        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, this.renderDistance);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        getInstance();
        // Without a tracker, callers get an empty immutable set rather than the shared one.
        if(tracked == null)
            return ImmutableSet.of();

        // The set is cleared only while the entity is alive, so for a dead entity earlier viewers
        // are kept and the tracker's current players are added to them.
        if(entity.isAlive())
            trackedSet.clear();
        tracked.trackedPlayers.forEach(p -> trackedSet.add(p.getBukkitEntity()));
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
        // Reads the cached value without calling getInstance, so it stays -1 until another
        // operation has found the tracker.
        return renderDistance;
    }
}
