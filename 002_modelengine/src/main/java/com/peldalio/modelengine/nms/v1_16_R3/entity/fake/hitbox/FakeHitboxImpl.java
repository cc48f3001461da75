/*
 * A client-only slime hitbox exists only in packets and is identified by a fixed entity id and a
 * random UUID. spawn sends one player a spawn at their eye location, then the metadata, then a
 * mount that seats the slime on that player. setRelay records, per player, which entity id that
 * player's hits stand for, and switches the slime's size between 0 and 2 when a player gains or
 * loses a target. The metadata packets are built once in the constructor and reused.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class FakeHitboxImpl implements FakeHitbox {

    /**
     * Player entity id maps to relayed entity id; a concurrent map, so different threads can
     * update it.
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
        this.uuid = UUID.randomUUID();
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
        // The full metadata packet is built before the size packets change the shared size item.
        // Each packet is serialized when built, so it keeps the size it had then (0 for spawn) and
        // the item is left at 2.
        this.spawnMetaPacket = meta();
        this.noHitMetaPacket = size(0);
        this.hitMetaPacket = size(2);
    }

    @Override
    public void spawn(Player player) {
        Location location = player.getEyeLocation();

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        // Fields follow the spawn-living packet's read order: id, UUID, type id, coordinates,
        // three zero angle bytes and three zero velocity shorts.
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.ENTITY_TYPE.a(EntityTypes.SLIME));
        spawn.writeDouble(location.getX());
        spawn.writeDouble(location.getY());
        spawn.writeDouble(location.getZ());
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(player.getEntityId());
        // The player is the vehicle and the slime its only passenger, so the client keeps the
        // hitbox on the player.
        mount.a(new int[]{entityId});

        PacketPlayOutSpawnEntityLiving spawnPacket = NetworkUtils.writeData(new PacketPlayOutSpawnEntityLiving(), spawn);
        PacketPlayOutMount mountPacket = NetworkUtils.writeData(new PacketPlayOutMount(), mount);

        // The packets go in this order so the metadata and mount refer to an entity the client has
        // already spawned.
        NetworkUtils.send(player, spawnPacket, spawnMetaPacket, mountPacket);
    }

    @Override
    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();
        boolean hasTarget = playerRelay.containsKey(player.getEntityId());

        if(relayedId == null) {
            if(hasTarget) {
                // The size packets are only sent when a player gains or loses a target; switching
                // between two target ids only updates the map.
                NetworkUtils.send(player, noHitMetaPacket);
                playerRelay.remove(playerId);
            }
        } else {
            if(!hasTarget) {
                NetworkUtils.send(player, hitMetaPacket);
                playerRelay.put(playerId, relayedId);
            } else if(!playerRelay.get(playerId).equals(relayedId)) {
                playerRelay.put(playerId, relayedId);
            }
        }
    }

    @Override
    public Integer getRelayedId(int id) {
        // Returns null when the player with this id has no relay target.
        return playerRelay.get(id);
    }

    private PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        NetworkUtils.packMeta(List.of(commonDataItem, airTickDataItem, sizeDataItem), data);
        return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), data);
    }

    private PacketPlayOutEntityMetadata size(int size) {
        // The shared size item is changed before packing, so the packet carries the size passed
        // in.
        sizeDataItem.a(size);
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        NetworkUtils.packMeta(List.of(sizeDataItem), data);
        return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), data);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }
}
