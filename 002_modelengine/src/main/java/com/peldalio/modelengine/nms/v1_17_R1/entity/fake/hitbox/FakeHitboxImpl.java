/*
 * Gives each player an invisible hitbox entity that exists only on that player's client and rides
 * the player from eye height. The constructor builds three metadata packets once and reuses them:
 * a full one for spawning, one with size 0 and one with size 2. spawn sends the spawn,
 * full-metadata and mount packets. setRelay records, per player, which entity id the hitbox
 * currently stands for. It sends a size packet only when a player gains or loses a relay, and
 * getRelayedId reads the same map.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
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
     * Keyed by player entity id, valued by relayed entity id; a key exists only while that player
     * has a relay, which is what setRelay tests to decide whether a size packet is due.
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
        // A fresh random UUID per instance, written into every spawn packet for this hitbox.
        this.uuid = UUID.randomUUID();

        // 0x20 is the invisible flag
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        // The air-tick value is fixed at Integer.MAX_VALUE and goes out only in the full spawn
        // metadata.
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);

        // Order matters here: size() overwrites sizeDataItem in place, so the full metadata must
        // be serialized first, while size is still 0; after the constructor the item holds 2.
        this.spawnMetaPacket = meta();
        this.noHitMetaPacket = size(0);
        this.hitMetaPacket = size(2);
    }

    @Override
    public void spawn(Player player) {
        Location location = player.getEyeLocation();

        // Fields are written in the order the spawn packet constructor reads them: varint id,
        // UUID, varint type id, eye x/y/z, two zero rotation bytes, a zero data int and three zero
        // velocity shorts.
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(this.entityId);
        spawn.a(this.uuid);
        spawn.d(IRegistry.Y.getId(EntityTypes.aD));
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
        // The player is the vehicle and the hitbox is the only passenger, so the client keeps the
        // hitbox on the player without further position packets.
        mount.d(player.getEntityId());
        mount.a(new int[] { this.entityId });

        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(spawn);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(mount);

        // The spawn packet goes first so the client knows the entity id before the metadata and
        // mount packets refer to it.
        NetworkUtils.send(player, spawnPacket, this.spawnMetaPacket, mountPacket);
    }

    @Override
    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();
        boolean hasTarget = this.playerRelay.containsKey(player.getEntityId());

        // Example: no entry then 5 sends the size-2 packet and stores 5; 5 then 7 only replaces
        // the value; 7 then null sends the size-0 packet and removes the key; null with no entry
        // does nothing.
        if (relayedId == null) {
            if (hasTarget) {
                NetworkUtils.send(player, this.noHitMetaPacket);
                this.playerRelay.remove(playerId);
            }
        } else {
            if (!hasTarget) {
                NetworkUtils.send(player, this.hitMetaPacket);
                this.playerRelay.put(playerId, relayedId);
            } else if (!this.playerRelay.get(playerId).equals(relayedId)) {
                this.playerRelay.put(playerId, relayedId);
            }
        }
    }

    @Override
    public Integer getRelayedId(int id) {
        // Takes a player entity id, not the hitbox id, and returns null when that player has no
        // relay.
        return this.playerRelay.get(id);
    }

    private PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(this.entityId);
        DataWatcher.a(List.of(
                this.commonDataItem,
                this.airTickDataItem,
                this.sizeDataItem
        ), data);
        return new PacketPlayOutEntityMetadata(data);
    }

    private PacketPlayOutEntityMetadata size(int size) {

        // Mutates the item shared with meta(), so the result depends on the order of calls in the
        // constructor.
        this.sizeDataItem.a(size);
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(this.entityId);
        DataWatcher.a(List.of(this.sizeDataItem), data);
        return new PacketPlayOutEntityMetadata(data);
    }

    @Override
    public int getEntityId() {
        return this.entityId;
    }
}
