/*
 * Builds packets for a client-only pair of entities, named slime and cloud, with the slime riding
 * the cloud. They exist only on the receiving player's client. Ids come from a shared counter and
 * UUIDs are random. The two metadata packets are built once and reused. spawn creates both
 * entities 60 blocks above the player and mounts them. After that, updateActive moves the pair to
 * a ray-trace hit point, and updateInactive parks it above the player. Only the cloud is ever
 * teleported, and the slime follows as its passenger.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * A vertical shift added to the hit position's y before the cloud is teleported there.
     */
    private static final double OFFSET = -0.6351;

    private final int slimeId;
    private final UUID slimeUUID;

    private final int cloudId;
    private final UUID cloudUUID;

    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    public DynamicHitboxImpl(AtomicInteger entityCounter) {
        // The two ids come from consecutive increments. For example, with the counter at 100 the
        // slime gets 101 and the cloud gets 102.
        this.slimeId = entityCounter.incrementAndGet();
        this.slimeUUID = UUID.randomUUID();
        this.cloudId = entityCounter.incrementAndGet();
        this.cloudUUID = UUID.randomUUID();

        // The same common-data item is shared by both metadata lists. The size item holds 1 * 2 =
        // 2, and the cloud radius is 0.
        DataWatcher.Item<Byte> commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        DataWatcher.Item<Integer> airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<Integer> sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 1 * 2);
        DataWatcher.Item<Float> cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);

        this.slimeMeta = meta(slimeId, List.of(commonDataItem, airTickDataItem, sizeDataItem));
        this.cloudMeta = meta(cloudId, List.of(commonDataItem, cloudRadius));
    }

    @Override
    public void spawn(Player player) {
        Location location = player.getLocation();
        // Packet order matters. Both spawns go first, then the metadata, then the mount, so every
        // packet refers to ids the client already knows.
        PacketPlayOutSpawnEntity spawnSlime = spawnSlime(location.getX(), location.getY() + 60, location.getZ());
        PacketPlayOutSpawnEntity spawnCloud = spawnCloud(location.getX(), location.getY() + 60, location.getZ());
        PacketPlayOutMount mount = addPassengers();
        NetworkUtils.send(player,
                (Packet) spawnSlime, (Packet) spawnCloud, (Packet) slimeMeta, (Packet) cloudMeta, (Packet) mount
        );
    }

    @Override
    public void updateActive(Player player, RayTraceResult result) {
        Vector pos = result.getHitPosition();
        // For example, a hit at y = 64.0 places the cloud at 64.0 − 0.6351 = 63.3649.
        PacketPlayOutEntityTeleport move = move(pos.getX(), pos.getY() + OFFSET, pos.getZ());
        NetworkUtils.send(player, (Packet) move);
    }

    @Override
    public void updateInactive(Player player) {
        Location pos = player.getLocation();
        // The pair is placed 60 above the player but never below −120. For example, a player at y
        // = −200 gives −140, which is clamped to −120.
        PacketPlayOutEntityTeleport move = move(pos.getX(), Math.max(pos.getY() + 60, -120), pos.getZ());
        NetworkUtils.send(player, (Packet) move);
    }

    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        // Serialized in order: id, UUID, registry id of the entity type, x/y/z as doubles, two
        // zero rotation bytes, a zero int data field and three zero velocity shorts.
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(slimeId);
        spawn.a(slimeUUID);
        spawn.d(IRegistry.Z.a(EntityTypes.aD));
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

    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        // Same layout as spawnSlime. Only the id, UUID and entity type differ.
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(cloudId);
        spawn.a(cloudUUID);
        spawn.d(IRegistry.Z.a(EntityTypes.b));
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

    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> list) {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        // The entity id comes first, followed by the serialized item list.
        data.d(id);
        DataWatcher.a(list, data);
        return new PacketPlayOutEntityMetadata(data);
    }

    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        PacketDataSerializer pos = NetworkUtils.createByteBuf();
        // Always targets the cloud, with zero rotation and the on-ground flag false.
        pos.d(cloudId);
        pos.writeDouble(x);
        pos.writeDouble(y);
        pos.writeDouble(z);
        pos.writeByte(0);
        pos.writeByte(0);
        pos.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(pos);
    }

    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        // The vehicle is the cloud, followed by a passenger count of 1 and the slime's id.
        mount.d(cloudId);
        mount.d(1);
        mount.d(slimeId);
        return new PacketPlayOutMount(mount);
    }
}
