/*
 * Builds and sends per-player packets for two client-only entities, a slime riding a cloud entity,
 * whose ids come from a shared counter. spawn places both 60 blocks above the player with fixed
 * metadata and mounts the slime on the cloud. updateActive then teleports the cloud to a ray-trace
 * hit point, and updateInactive teleports it back above the player. Only the cloud's id is ever
 * teleported, so the slime's position comes from the mount. The metadata packets are built once in
 * the constructor and reused for every player.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Added to the hit Y in updateActive; a hit at y 64.0 puts the cloud at 63.3649.
     */
    private static final double OFFSET = -0.6351;
    /**
     * Taken in order from the counter, slime first: a counter at 100 yields slime 101 and cloud
     * 102.
     */
    private final int slimeId;
    private final UUID slimeUUID;
    private final int cloudId;
    private final UUID cloudUUID;
    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    public DynamicHitboxImpl(AtomicInteger entityCounter) {
        slimeId = entityCounter.incrementAndGet();
        slimeUUID = UUID.randomUUID();
        cloudId = entityCounter.incrementAndGet();
        cloudUUID = UUID.randomUUID();

        // Both metadata lists share commonDataItem. The slime also gets the air-tick and size
        // items, and the cloud gets the radius item.
        DataWatcher.Item<Byte> commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        DataWatcher.Item<Integer> airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<Integer> sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        DataWatcher.Item<Float> cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0.0f);

        slimeMeta = meta(slimeId, List.of(commonDataItem, airTickDataItem, sizeDataItem));
        cloudMeta = meta(cloudId, List.of(commonDataItem, cloudRadius));
    }

    @Override
    public void spawn(Player player) {

        // The spawn, metadata and mount packets go out in one send call, with the mount last,
        // after both ids have been spawned.
        Location location = player.getLocation();
        PacketPlayOutSpawnEntity spawnSlime = spawnSlime(location.getX(), location.getY() + 60, location.getZ());
        PacketPlayOutSpawnEntity spawnCloud = spawnCloud(location.getX(), location.getY() + 60, location.getZ());
        PacketPlayOutMount mount = addPassengers();

        NetworkUtils.send(player, spawnSlime, spawnCloud, slimeMeta, cloudMeta, mount);
    }

    @Override
    public void updateActive(Player player, RayTraceResult result) {

        Vector pos = result.getHitPosition();
        PacketPlayOutEntityTeleport move = move(pos.getX(), pos.getY() + OFFSET, pos.getZ());
        NetworkUtils.send(player, move);
    }

    @Override
    public void updateInactive(Player player) {

        Location pos = player.getLocation();
        // The Y target is floored at -120: a player at y 10 gives 70, and a player at y -200 gives
        // -140, which is raised to -120.
        PacketPlayOutEntityTeleport move = move(pos.getX(), Math.max(pos.getY() + 60, -120), pos.getZ());
        NetworkUtils.send(player, move);
    }

    /**
     * The fields are written into a raw buffer and parsed back by the packet constructor, so their
     * order must match what PacketPlayOutSpawnEntity reads. After the id, UUID, registry type id
     * and position come two zero bytes, a zero int and three zero shorts.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(slimeId);
        spawn.a(slimeUUID);
        spawn.d(IRegistry.X.a(EntityTypes.aG));
        spawn.writeDouble(x);
        spawn.writeDouble(y);
        spawn.writeDouble(z);
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawn);
    }

    /**
     * Same layout as spawnSlime, but with the cloud's id, UUID and entity type.
     */
    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(cloudId);
        spawn.a(cloudUUID);
        spawn.d(IRegistry.X.a(EntityTypes.c));
        spawn.writeDouble(x);
        spawn.writeDouble(y);
        spawn.writeDouble(z);
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawn);
    }
    /**
     * Writes the entity id, then lets DataWatcher.a serialize the item list into the same buffer.
     */
    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> list) {

        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(id);
        DataWatcher.a(list, data);

        return new PacketPlayOutEntityMetadata(data);
    }

    /**
     * Always targets cloudId; the position is followed by two zero bytes and a false boolean.
     */
    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        PacketDataSerializer pos = NetworkUtils.createByteBuf();
        pos.d(cloudId);
        pos.writeDouble(x);
        pos.writeDouble(y);
        pos.writeDouble(z);
        pos.writeByte(0);
        pos.writeByte(0);
        pos.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(pos);
    }

    /**
     * Encodes the vehicle cloudId, a passenger count of 1, and then slimeId.
     */
    public PacketPlayOutMount addPassengers() {

        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(cloudId);
        mount.d(1);
        mount.d(slimeId);

        return new PacketPlayOutMount(mount);
    }

}
