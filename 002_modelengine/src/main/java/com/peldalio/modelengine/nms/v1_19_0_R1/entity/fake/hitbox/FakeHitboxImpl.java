/*
 * Gives players a client-only entity that is mounted on them and changes size depending on whether
 * a relay target is set for that player. spawn sends three packets: a spawn packet at the player's
 * eye location, the shared initial metadata, and a mount packet that seats the entity on the
 * player. setRelay records, by player entity id, which entity id the hitbox relays to. It sends a
 * prebuilt size packet only when a player switches between having and not having a target, and
 * getRelayedId reads the same map.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Player entity id to relayed entity id; a key is present exactly while that player has been
     * sent the hit size. Concurrent maps reject null values, so only non-null relay ids are
     * stored.
     */
    private final Map<Integer, Integer> playerRelay = Maps.newConcurrentMap();

    private final int entityId;
    /**
     * Random per instance and written into every spawn packet this hitbox sends.
     */
    private final UUID uuid;

    /**
     * These entries are built once and serialized into the packets below; only sizeDataItem is
     * changed afterwards, by size().
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    private final PacketPlayOutEntityMetadata spawnMetaPacket;
    private final PacketPlayOutEntityMetadata noHitMetaPacket;
    private final PacketPlayOutEntityMetadata hitMetaPacket;

    public FakeHitboxImpl(int entityId) {
        this.entityId = entityId;
        this.uuid = UUID.randomUUID();

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);

        // Order matters: each packet serializes sizeDataItem when it is built. meta() therefore
        // runs before size() changes it, so spawnMetaPacket carries size 0, and the item ends at
        // 2.
        spawnMetaPacket = meta();
        noHitMetaPacket = size(0);
        hitMetaPacket = size(2);
    }

    @Override
    public void spawn(Player player) {
        // The entity is spawned at eye height; the mount packet then attaches it to the player.
        Location location = player.getEyeLocation();

        final PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.X.a(EntityTypes.aG));
        spawn.writeDouble(location.getX());
        spawn.writeDouble(location.getY());
        spawn.writeDouble(location.getZ());

        // Every field after the position is written as zero.
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);

        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        final PacketDataSerializer mount = NetworkUtils.createByteBuf();
        // The player is the vehicle and the passenger list holds only the hitbox id.
        mount.d(player.getEntityId());
        mount.a(new int[] {
                entityId
        });

        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(spawn);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(mount);

        // The spawn goes first because the metadata and mount packets refer to the entity id it
        // creates.
        NetworkUtils.send(
                player,
                spawnPacket,
                spawnMetaPacket,
                mountPacket
        );
    }

    @Override
    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();

        // Read once before the branches; the map only changes after the matching packet has been
        // sent.
        boolean hasTarget = playerRelay.containsKey(player.getEntityId());

        // There are three cases. Target to null sends the no-hit size and drops the entry. No
        // entry to an id sends the hit size and stores the id. One id to a different id only swaps
        // the stored id, since the size already matches. Null with no entry does nothing.
        if (relayedId == null) {
            if (hasTarget) {
                NetworkUtils.send(player, noHitMetaPacket);
                playerRelay.remove(playerId);
            }
        } else if (!hasTarget) {
            NetworkUtils.send(player, hitMetaPacket);
            playerRelay.put(playerId, relayedId);
        } else if (!playerRelay.get(playerId).equals(relayedId)) {
            playerRelay.put(playerId, relayedId);
        }
    }

    @Override
    public Integer getRelayedId(int id) {
        // Looked up by player entity id; null when that player has no relay target.
        return playerRelay.get(id);
    }

    private PacketPlayOutEntityMetadata meta() {
        final PacketDataSerializer data = NetworkUtils.createByteBuf();

        data.d(entityId);

        DataWatcher.a(List.of(
                commonDataItem,
                airTickDataItem,
                sizeDataItem
        ), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    private PacketPlayOutEntityMetadata size(int size) {
        // The shared item is changed before serializing, so the returned packet holds this size.
        sizeDataItem.a(size);

        final PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);

        DataWatcher.a(List.of(
                sizeDataItem
        ), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }
}
