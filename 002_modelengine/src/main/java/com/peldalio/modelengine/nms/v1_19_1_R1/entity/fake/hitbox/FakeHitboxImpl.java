/*
 * Gives each player an invisible fake entity that rides on them and acts as a per-player hitbox.
 * Hit state is switched by sending metadata packets. The constructor builds three metadata packets
 * once. spawn sends a spawn packet at the player's eye location, then the full spawn metadata,
 * then a mount packet that makes the player carry the entity. setRelay records, per player entity
 * id, which id a hit should be relayed to, and sends the hit or no-hit size packet only when that
 * player gains or loses a target. getRelayedId reads that map back.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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

    private final int entityId;

    private final UUID uuid;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    // Prebuilt packets
    private final PacketPlayOutEntityMetadata spawnMetaPacket;
    private final PacketPlayOutEntityMetadata noHitMetaPacket;
    private final PacketPlayOutEntityMetadata hitMetaPacket;

    /**
     * Keyed by the viewing player's entity id, with the relayed id as the value, in a concurrent
     * map. A key is present only while that player has a relay target, and setRelay uses this to
     * decide whether a size packet is needed.
     */
    private final Map<Integer, Integer> playerRelay = Maps.newConcurrentMap();

    public FakeHitboxImpl(int entityId) {
        this.entityId = entityId;
        // A fresh random UUID per instance; only the entity id comes from the caller.
        this.uuid = UUID.randomUUID();

        // Initial data settings
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20); // 0: invisible
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);

        // Order matters: meta() serializes the size item while it still holds 0, and size() then
        // overwrites that same item. After construction sizeDataItem holds 2, but spawnMetaPacket
        // carries 0, like noHitMetaPacket.
        spawnMetaPacket = meta();
        noHitMetaPacket = size(0);
        hitMetaPacket = size(2);
    }

    @Override
    public void spawn(Player player) {
        // The entity is placed at the player's eye location with zero pitch, yaw and velocity. The
        // fields below are written in the order the spawn packet constructor reads them back.
        Location location = player.getEyeLocation();
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId); // ParamInt(VarInt): Network id
        serializer.a(uuid); // ParamUUID: UUID
        serializer.d(IRegistry.X.a(EntityTypes.aG)); // ParamInt(VarInt): Entity type id
        serializer.writeDouble(location.getX()); // ParamDouble: x
        serializer.writeDouble(location.getY()); // ParamDouble: y
        serializer.writeDouble(location.getZ()); // ParamDouble: z
        serializer.writeByte(0); // ParamByte: pitch
        serializer.writeByte(0); // ParamByte: yaw
        serializer.writeInt(0); // ParamInt: data
        serializer.writeShort(0); // ParamShort: x velocity
        serializer.writeShort(0); // ParamShort: y velocity
        serializer.writeShort(0); // ParamShort: z velocity

        PacketDataSerializer mountSerializer = NetworkUtils.createByteBuf();
        // The player is the vehicle and the hitbox is its only passenger.
        mountSerializer.d(player.getEntityId()); // ParamInt(VarInt): Network id
        mountSerializer.a(new int[] {entityId}); // ParamIntArray(VarInt[]): passengers list

        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(serializer);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(mountSerializer);

        // The spawn packet goes first, so the metadata and mount packets refer to an entity the
        // client already has. spawnMetaPacket is one prebuilt instance reused for every player.
        NetworkUtils.send(player, spawnPacket, spawnMetaPacket, mountPacket);
    }

    @Override
    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();
        boolean hasTarget = playerRelay.containsKey(player.getEntityId());
        // Clearing sends the no-hit packet only if the player had a target; a null relay for a
        // player with no entry does nothing.
        if (relayedId == null) {
            if (hasTarget) {
                NetworkUtils.send(player, noHitMetaPacket);
                playerRelay.remove(playerId);
            }
        } else {
            // Only the first target sends the hit packet. Switching between non-null ids just
            // updates the map, since the size is already on the hit value. Example: relaying 5
            // then 7 sends hitMetaPacket and stores 5, then stores 7 with no packet.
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
        // Takes a player entity id and returns null while that player has no relay target.
        return playerRelay.get(id);
    }

    private PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId); // ParamInt(VarInt): Network id
        // Writes all three data items, so a freshly spawned entity gets the full initial state.
        DataWatcher.a(List.of(commonDataItem, airTickDataItem, sizeDataItem), serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    private PacketPlayOutEntityMetadata size(int size) {
        // Mutates the shared sizeDataItem before serializing, so the new value stays on the item
        // after the call.
        sizeDataItem.a(size);
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId); // ParamInt(VarInt): Network id
        DataWatcher.a(List.of(sizeDataItem), serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    @Override
    public int getEntityId() {
        return this.entityId;
    }
}
