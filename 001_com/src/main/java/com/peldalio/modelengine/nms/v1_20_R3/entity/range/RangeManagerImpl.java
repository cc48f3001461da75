/*
 * Wraps a server entity tracker, obtained lazily from a supplier, to query and change which
 * players see an entity. Each public tracker operation first calls getInstance. It fetches the
 * tracker if it is still missing and reads its serverEntity and range fields by reflection. While
 * the supplier returns null, these operations do nothing or return an empty set. Players added
 * through addTrackedPlayer are merged into every getPlayerInRange result alongside the tracker's
 * own players.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_20_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.EntityTrackerEntry;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class RangeManagerImpl implements RangeManager {

    private final Supplier<PlayerChunkMap.EntityTracker> instanceSupplier;
    private final Entity entity;
    /**
     * Stays null until the supplier yields a tracker; once set it is never fetched again.
     */
    private PlayerChunkMap.EntityTracker tracked;
    private EntityTrackerEntry serverEntity;
    /**
     * Holds -1 until the tracker's range field has been read.
     */
    private int renderDistance = -1;

    /**
     * Holds players added by hand, kept apart from trackedSet so they are re-added after
     * trackedSet is cleared.
     */
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    /**
     * The accumulated result of getPlayerInRange, returned directly to callers, so they observe
     * later additions and clears.
     */
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();


    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> instanceSupplier) {
        this.entity = entity;
        this.instanceSupplier = instanceSupplier;
        // Tries the lookup eagerly; if the supplier returns null here, every later call retries.
        getInstance();
    }

    /**
     * Returns immediately once tracked is set, so the reflective reads below happen at most once
     * per successful fetch.
     */
    protected void getInstance() {
        if (tracked != null)
            return;

        tracked = instanceSupplier.get();
        if (tracked == null)
            return;

        try {
            // tracked is already assigned when these reads run, so if one throws, the read is not
            // retried by later calls.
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

        EntityPlayer target = ((CraftPlayer) player).getHandle();
        serverEntity.a(target, packet -> {
            // Looks the packet up in EnumProtocol.b for direction b. Packets with no id there go
            // through target.c.b, and all others go through NetworkUtils.send.
            Integer packetId = EnumProtocol.b.b(EnumProtocolDirection.b).a(packet);
            if (packetId == null)
                target.c.b(packet);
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
    public void setRenderDistance(int distance) {
        getInstance();
        if (tracked == null)
            return;

        // A negative distance keeps the stored value but still writes it back. For example,
        // setRenderDistance(-5) rewrites the current range, say 64, unchanged.
        if (distance >= 0)
            this.renderDistance = distance;
        try {
            FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracked, renderDistance);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Set<Player> getPlayerInRange() {
        getInstance();
        if (tracked == null)
            return ImmutableSet.of();

        // Only when entity.bx() is true is the set cleared first. Otherwise players gathered by
        // earlier calls stay in it even if they no longer appear in tracked.f.
        if (entity.bx())
            trackedSet.clear();
        // Each element of tracked.f is converted through c.p().getBukkitEntity().
        tracked.f.forEach(c -> trackedSet.add(c.p().getBukkitEntity()));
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
        // Returns -1 if the tracker has not yet been obtained and read.
        return renderDistance;
    }
}
