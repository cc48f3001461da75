/*
 * Gives one player a client-only hitbox entity that rides that player, and records per player
 * which entity id hits on it stand for. The constructor prebuilds three metadata packets from
 * shared data items. spawn sends the spawn, full metadata and mount packets. setRelay then sends
 * the hit-size or no-hit-size packet as a relay is set or cleared for that player. Relays are
 * keyed by the player's entity id, and getRelayedId reads the same map.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class FakeHitboxImpl implements FakeHitbox {

    /**
     * Maps a player's entity id to the entity id that player's hits are relayed to; a missing key
     * means that player has no relay.
     */
    private final Map<Integer, Integer> playerRelay = Maps.newConcurrentMap();
    private final int entityId;
    private final UUID uuid;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;
    private final PacketPlayOutEntityMetadata spawnMetaPacket;
    private final PacketPlayOutEntityMetadata noHitMetaPacket;
    private final PacketPlayOutEntityMetadata hitMetaPacket;

    public FakeHitboxImpl(int entityId) {
        this.entityId = entityId;
        uuid = UUID.randomUUID();

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);

        // Order matters: the full metadata is built while the size item still holds 0, and each
        // size call overwrites that shared item before writing it, so after construction the item
        // holds 2.
        spawnMetaPacket = meta();
        noHitMetaPacket = size(0);
        hitMetaPacket = size(2);
    }

    @Override
    public void spawn(Player player) {
        Location location = player.getEyeLocation();

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.Z.a(EntityTypes.aD));

        // The entity is placed at the player's eye location, then rotation, object data and
        // velocity are all written as zero.
        spawn.writeDouble(location.getX());
        spawn.writeDouble(location.getY());
        spawn.writeDouble(location.getZ());

        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        // The player is the vehicle and the hitbox its only passenger, so the client keeps the
        // hitbox on the player.
        mount.d(player.getEntityId());
        mount.a(new int[] {entityId});

        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(spawn);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(mount);
        // Metadata follows the spawn so the entity exists when it arrives, and the mount comes
        // last.
        NetworkUtils.send(player, spawnPacket, spawnMetaPacket, mountPacket);
    }

    @Override
    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();
        // Only a first relay sends the hit-size packet, and only clearing an existing relay sends
        // the no-hit one. Switching from one id to another just updates the map, and clearing when
        // no relay is set does nothing.
        boolean hasTarget = playerRelay.containsKey(player.getEntityId());
        if (relayedId == null) {
            if (hasTarget) {
                NetworkUtils.send(player, noHitMetaPacket);
                playerRelay.remove(playerId);
            }
        } else {
            if (!hasTarget) {
                NetworkUtils.send(player, hitMetaPacket);
                playerRelay.put(playerId, relayedId);
            } else if (!playerRelay.get(playerId).equals(relayedId)) {
                playerRelay.put(playerId, relayedId);
            }
        }
    }

    @Override
    public Integer getRelayedId(int id) {
        return playerRelay.get(id);
    }

    private PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        DataWatcher.a(List.of(commonDataItem, airTickDataItem, sizeDataItem), data);
        return new PacketPlayOutEntityMetadata(data);
    }

    private PacketPlayOutEntityMetadata size(int size) {
        sizeDataItem.a(size);
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        DataWatcher.a(List.of(sizeDataItem), data);
        return new PacketPlayOutEntityMetadata(data);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }
}
