/*
 * Gives a player a fake entity that rides on them, spawned at their eye location, and tracks for
 * each player which other entity id that hitbox currently stands for. The metadata packets are
 * built once in the constructor and reused. One full packet goes out with the spawn, and setRelay
 * sends one of two size-only packets when a player's relay goes from none to some id or back.
 * getRelayedId reads the relay map back by player entity id.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * Keyed by player entity id. A missing key means the player has no relay, which getRelayedId
     * reports as null.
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
        // Each instance gets a fresh random UUID, which every spawn packet carries.
        this.uuid = UUID.randomUUID();

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);

        // Order matters: meta() must run before size(...) because size mutates the shared
        // sizeDataItem. Here the spawn packet captures size 0, the no-hit packet 0 and the hit
        // packet 2, and the item is left holding 2.
        this.spawnMetaPacket = meta();
        this.noHitMetaPacket = size(0);
        this.hitMetaPacket = size(2);
    }

    @Override
    public void spawn(Player player) {
        Location location = player.getEyeLocation();

        // Fields are written in the order the spawn packet constructor reads them: id, UUID, type,
        // position, then zeroed rotation, data and velocity.
        final PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(this.entityId);
        spawn.a(this.uuid);
        spawn.d(IRegistry.W.a(EntityTypes.aD));
        spawn.writeDouble(location.getX());
        spawn.writeDouble(location.getY());
        spawn.writeDouble(location.getZ());
        spawn.writeByte(0); // pitch
        spawn.writeByte(0); // yaw
        spawn.writeInt(0); // data
        spawn.writeShort(0); // velX
        spawn.writeShort(0); // velY
        spawn.writeShort(0); // velZ

        // The player is the vehicle and this hitbox is its only passenger, so the client keeps the
        // hitbox on the player.
        final PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(player.getEntityId());
        mount.a(new int[] { this.entityId });

        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(spawn);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(mount);

        // Spawn and metadata go before the mount, since the mount names this entity id.
        NetworkUtils.send(player, spawnPacket, this.spawnMetaPacket, mountPacket);
    }

    @Override
    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();
        boolean hasTarget = this.playerRelay.containsKey(player.getEntityId());
        // Only changes between no relay and some relay send a packet. A first relay sends the
        // size-2 packet, clearing sends the size-0 packet, and clearing when none is set does
        // nothing.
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

    /**
     * Writes size into the shared item before serializing it, so the value stays on sizeDataItem
     * after the call.
     */
    private PacketPlayOutEntityMetadata size(int size) {
        this.sizeDataItem.a(size);
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(this.entityId);
        DataWatcher.a(List.of(
                this.sizeDataItem
        ), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    @Override
    public int getEntityId() {
        return this.entityId;
    }
}
