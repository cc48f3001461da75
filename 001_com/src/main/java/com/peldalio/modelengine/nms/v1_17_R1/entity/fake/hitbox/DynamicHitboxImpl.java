/*
 * Builds raw packets for two client-only entities, named slime and cloud, with the slime riding
 * the cloud, and sends them to one player at a time. Both ids come from a shared counter and both
 * metadata packets are built once in the constructor. `spawn` places the pair 60 above the player.
 * `updateActive` then moves the cloud to a ray-trace hit, and `updateInactive` moves it back above
 * the player. Only the cloud is ever teleported; the slime moves with it as its passenger.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class DynamicHitboxImpl implements DynamicHitbox {
    /**
     * This is added to the hit's Y when placing the cloud. A hit at y 70.0 puts the cloud at
     * 69.3649.
     */
    private static final double OFFSET = -0.6351;

    private final int slimeId;
    private final UUID slimeUUID;
    private final int cloudId;
    private final UUID cloudUUID;

    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    /**
     * The ids are two consecutive values from the shared counter. A counter at 41 gives slime 42
     * and cloud 43. The UUIDs are random per instance.
     */
    public DynamicHitboxImpl(AtomicInteger entityCount) {
        slimeId = entityCount.incrementAndGet();
        slimeUUID = UUID.randomUUID();

        cloudId = entityCount.incrementAndGet();
        cloudUUID = UUID.randomUUID();

        // The `COMMON_DATA` item is shared by both metadata lists. The air, size and radius items
        // each belong to only one of the two entities.
        DataWatcher.Item<?> data = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        DataWatcher.Item<?> air = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<?> size = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        DataWatcher.Item<?> radius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0.0f);

        // These are built once and resent unchanged on every `spawn` call.
        slimeMeta = meta(slimeId, List.of(data, air, size));
        cloudMeta = meta(cloudId, List.of(data, radius));
    }

    @Override
    public void spawn(Player player) {
        Location loc = player.getLocation();
        // Both entities start at the same point, 60 above the player's position.
        PacketPlayOutSpawnEntity slimeSpawn = spawnSlime(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutSpawnEntity cloudSpawn = spawnCloud(loc.getX(), loc.getY() + 60, loc.getZ());
        // The mount packet is listed after both spawn packets, so it only refers to entities that
        // have already been sent.
        PacketPlayOutMount slimePassenger = addPassengers();
        NetworkUtils.send(player, slimeSpawn, cloudSpawn, slimeMeta, cloudMeta, slimePassenger);
    }

    @Override
    public void updateActive(Player player, RayTraceResult hit) {
        // Only the cloud's position is sent. The riding slime follows it on the client.
        Vector pos = hit.getHitPosition();
        PacketPlayOutEntityTeleport cloudPos = move(pos.getX(), pos.getY() + OFFSET, pos.getZ());
        NetworkUtils.send(player, cloudPos);
    }

    @Override
    public void updateInactive(Player player) {
        Location loc = player.getLocation();
        // `Math.max` keeps the Y at or above -120. A player at y -200 gives -140, which is raised
        // to -120.
        PacketPlayOutEntityTeleport cloudPos = move(loc.getX(), Math.max(loc.getY() + 60, -120), loc.getZ());
        NetworkUtils.send(player, cloudPos);
    }

    /**
     * Fields are written in spawn-packet order: varint id, UUID, varint type id, x/y/z doubles,
     * two angle bytes, an int of data and three velocity shorts. All values other than the
     * position are zero.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(slimeId);
        serializer.a(slimeUUID);
        serializer.d(IRegistry.Y.getId(EntityTypes.aD));
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        serializer.writeByte(0);
        serializer.writeByte(0);
        serializer.writeInt(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        return new PacketPlayOutSpawnEntity(serializer);
    }

    /**
     * This uses the same layout as `spawnSlime`, with the cloud's id, UUID and entity type.
     */
    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(cloudId);
        serializer.a(cloudUUID);
        serializer.d(IRegistry.Y.getId(EntityTypes.b));
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        serializer.writeByte(0);
        serializer.writeByte(0);
        serializer.writeInt(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        return new PacketPlayOutSpawnEntity(serializer);
    }

    /**
     * The entity id is written first, then the data items serialized by `DataWatcher`.
     */
    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> list) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(id);
        DataWatcher.a(list, serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    /**
     * This always targets the cloud id. Both angle bytes are zero and the last boolean is false.
     */
    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(cloudId);
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        serializer.writeByte(0);
        serializer.writeByte(0);
        serializer.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(serializer);
    }

    /**
     * The cloud is the vehicle, 1 is the passenger count and the slime's id follows.
     */
    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(cloudId);
        serializer.d(1);
        serializer.d(slimeId);
        return new PacketPlayOutMount(serializer);
    }
}
