/*
 * Shows one player a pair of packet-only entities, with the slimeId entity riding the cloudId
 * entity. The pair is parked 60 blocks above the player until updateActive moves it to a ray trace
 * hit. No server entity backs them: the ids come from a shared counter, and every change is a
 * packet sent through NetworkUtils. spawn must come first for a player. After that only the cloud
 * is teleported, and its passenger moves with it.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
    private static final double OFFSET = -0.6351;

    private final int slimeId;
    private final UUID slimeUUID;
    private final int cloudId;
    private final UUID cloudUUID;

    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    /**
     * Takes two consecutive ids from the shared counter, so a counter at 100 gives slime 101 and
     * cloud 102. The metadata never changes, so both metadata packets are built once here and
     * reused by every spawn.
     */
    public DynamicHitboxImpl(AtomicInteger counter) {
        slimeId = counter.incrementAndGet();
        slimeUUID = UUID.randomUUID();
        cloudId = counter.incrementAndGet();
        cloudUUID = UUID.randomUUID();

        DataWatcher.Item<Byte> status = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        DataWatcher.Item<Integer> air = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<Integer> size = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        DataWatcher.Item<Float> radius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);

        slimeMeta = meta(slimeId, List.of(status, air, size));
        cloudMeta = meta(cloudId, List.of(status, radius));
    }

    @Override
    public void spawn(Player player) {
        Location loc = player.getLocation();
        PacketPlayOutSpawnEntity spawnSlime = spawnSlime(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutSpawnEntity spawnCloud = spawnCloud(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutMount mount = addPassengers();

        // Both spawns and both metadata packets are sent before the mount packet, so the two ids
        // already exist on the client when the mount refers to them.
        NetworkUtils.send(player, spawnSlime, spawnCloud, slimeMeta, cloudMeta, mount);
    }

    @Override
    public void updateActive(Player player, RayTraceResult result) {
        Vector vector = result.getHitPosition();
        // The cloud's y is the hit y plus OFFSET, so a hit at 70.0 places it at 69.3649.
        PacketPlayOutEntityTeleport tp = move(vector.getX(), vector.getY() + OFFSET, vector.getZ());

        NetworkUtils.send(player, tp);
    }

    @Override
    public void updateInactive(Player player) {
        Location loc = player.getLocation();

        // Parks the pair 60 blocks above the player but never below -120. A player at y = -200
        // gives -140, which is raised to -120, while y = 64 gives 124.
        PacketPlayOutEntityTeleport tp = move(loc.getX(), Math.max(loc.getY() + 60, -120), loc.getZ());

        NetworkUtils.send(player, tp);
    }

    /**
     * Writes the fields in the order the PacketPlayOutSpawnEntity buffer constructor reads them
     * back: id, UUID, registry id of EntityTypes.aD, position, two zero bytes, a zero int and
     * three zero shorts.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();

        buf.d(slimeId);
        buf.a(slimeUUID);
        buf.d(IRegistry.W.a(EntityTypes.aD));

        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);

        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeInt(0);

        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);

        return new PacketPlayOutSpawnEntity(buf);
    }

    /**
     * Same layout as spawnSlime, but with cloudId, cloudUUID and EntityTypes.b.
     */
    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();

        buf.d(cloudId);
        buf.a(cloudUUID);
        buf.d(IRegistry.W.a(EntityTypes.b));

        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);

        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeInt(0);

        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);

        return new PacketPlayOutSpawnEntity(buf);
    }

    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> list) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(id);
        DataWatcher.a(list, buf);

        return new PacketPlayOutEntityMetadata(buf);
    }

    /**
     * Always targets cloudId. The two zero bytes and the false flag follow the position, in the
     * order the teleport packet constructor reads them.
     */
    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(cloudId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * Writes vehicle cloudId, a passenger count of 1, then slimeId as that one passenger.
     */
    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(cloudId);
        buf.d(1);
        buf.d(slimeId);

        return new PacketPlayOutMount(buf);
    }
}
