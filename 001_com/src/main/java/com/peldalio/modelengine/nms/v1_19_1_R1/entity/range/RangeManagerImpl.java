/*
 * Wraps one entity's server tracker so callers can spawn the entity for a player, sync or drop
 * single players, read and overwrite the tracker's range, and list who sees it. The tracker comes
 * from a supplier. Most operations retry it through getInstance until it yields a non-null value,
 * and it is kept after that. On that first success, reflection reads the tracker's server entity
 * and range. Players can also be added by hand, and getPlayerInRange merges them with the
 * tracker's own list.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Stays -1 until a tracker is found and its range is read, and getRenderDistance returns it as
     * is.
     */
    private int renderDistance = -1;
    private final Set<Player> playerSet = Sets.newConcurrentHashSet();
    /**
     * This one set is reused across calls and returned directly, so every caller shares it.
     */
    private final Set<Player> trackedSet = Sets.newConcurrentHashSet();

    public RangeManagerImpl(Entity entity, Supplier<PlayerChunkMap.EntityTracker> tracked) {
        this.entity = entity;
        this.instanceSupplier = tracked;
        getInstance();
    }

    /**
     * Returns at once when a tracker is already cached. If the reflection fails, tracked is still
     * set while serverEntity may stay null and renderDistance stays -1, and getInstance never
     * retries.
     */
    protected void getInstance() {
        if (tracked != null) {
            return;
        }
        tracked = instanceSupplier.get();
        if (tracked == null) {
            return;
        }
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

        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // A pairing packet goes to nmsPlayer.b.a when the protocol lookup gives no id for it, and
        // through NetworkUtils.send otherwise.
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
        if (tracked == null) {
            return;
        }
        tracked.b(((CraftPlayer) player).getHandle());
    }

    @Override
    public void removePlayer(Player player) {
        getInstance();
        if (tracked == null){
            return;
        }
        tracked.a(((CraftPlayer) player).getHandle());
    }

    @Override
    public void setRenderDistance(int radius) {
        getInstance();
        if (tracked == null){
            return;
        }
        // A negative radius keeps the stored value, and that value is still written back. For
        // example, with a range of 64 read at setup, setRenderDistance(-1) writes 64 again.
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
        if (tracked == null)
            return ImmutableSet.of();

        // The set is cleared only when entity.bo() is true. Otherwise players from earlier calls
        // stay in it, because entries are only ever added here.
        if (entity.bo())
            trackedSet.clear();
        tracked.f.forEach(serverPlayerConnection ->
                trackedSet.add(serverPlayerConnection.f().getBukkitEntity()));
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
