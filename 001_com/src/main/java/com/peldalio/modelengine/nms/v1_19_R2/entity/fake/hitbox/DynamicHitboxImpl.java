/*
 * Shows one player a hit target that exists only in packets: an entity from spawnSlime mounted on
 * one from spawnCloud, using ids and UUIDs allocated here. The constructor reserves both ids and
 * builds both metadata packets once. spawn creates the pair 60 above the player and sends the
 * mount. After that, updateActive and updateInactive teleport only the cloud id, either to a
 * ray-trace hit or back above the player.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.BuiltInRegistries;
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

    /*
        Hitbox working details:
        Spawn a slime and an area effect cloud with the slime riding the cloud,
        spawn them high above the player, then move the cloud to the ray trace hit position.
     */

    private static final double OFFSET = -0.6351;

    private final int slimeId;
    private final UUID slimeUUID;
    private final int cloudId;
    private final UUID cloudUUID;

    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    /**
     * Two increments on the shared counter give the slime n+1 and the cloud n+2 when the counter
     * starts at n.
     */
    public DynamicHitboxImpl(AtomicInteger id) {
        slimeId = id.incrementAndGet();
        slimeUUID = UUID.randomUUID();
        cloudId = id.incrementAndGet();
        cloudUUID = UUID.randomUUID();

        // Both entities get COMMON_DATA 32 (1 << 5), whatever the variable name says. Only the
        // slime gets AIR_TICK Integer.MAX_VALUE and SIZE_DATA 2, and only the cloud gets
        // CLOUD_RADIUS 0.
        DataWatcher.Item<Byte> zeroByte = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        DataWatcher.Item<Integer> maxAge = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<Integer> sizeOf2 = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        DataWatcher.Item<Float> cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);

        // These two metadata packets are reused for every spawn call and every player.
        slimeMeta = meta(slimeId, List.of(zeroByte, maxAge, sizeOf2));
        cloudMeta = meta(cloudId, List.of(zeroByte, cloudRadius));
    }

    @Override
    public void spawn(Player player) {
        Location loc = player.getLocation();
        PacketPlayOutSpawnEntity spawnSlime = spawnSlime(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutSpawnEntity spawnCloud = spawnCloud(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutMount mount = addPassengers();

        // All five packets go out in one send: both spawns first, then both metadata packets, then
        // the mount that names both ids.
        NetworkUtils.send(player, (Packet) spawnSlime, (Packet) spawnCloud, (Packet) slimeMeta, (Packet) cloudMeta,
                (Packet) mount);
    }

    @Override
    public void updateActive(Player player, RayTraceResult result) {
        Vector pivot = result.getHitPosition();
        // Only the cloud is teleported, with OFFSET added to Y; a hit at y 64.0 puts the cloud at
        // 63.3649.
        PacketPlayOutEntityTeleport teleport = move(pivot.getX(), pivot.getY() + OFFSET, pivot.getZ());
        NetworkUtils.send(player, (Packet) teleport);
    }

    @Override
    public void updateInactive(Player player) {
        Location loc = player.getLocation();
        // Y is the player's Y plus 60 but never below −120; a player at −200 gives −140, which is
        // raised to −120.
        PacketPlayOutEntityTeleport teleport = move(loc.getX(), Math.max(loc.getY() + 60, -120), loc.getZ());
        NetworkUtils.send(player, (Packet) teleport);
    }

    /**
     * Builds the spawn packet by hand: buf.d(slimeId), the UUID, the registry id of
     * EntityTypes.aH, the three coordinates, then two zero bytes, int 0 and three zero shorts.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(slimeId);
        buf.a(slimeUUID);
        buf.d(BuiltInRegistries.h.a(EntityTypes.aH));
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
     * Same layout as spawnSlime; only the id, the UUID and EntityTypes.c differ.
     */
    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(cloudId);
        buf.a(cloudUUID);
        buf.d(BuiltInRegistries.h.a(EntityTypes.c));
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
     * Writes the entity id, then the items as packed by NetworkUtils.pack.
     */
    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> list) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(id);
        NetworkUtils.pack(list, buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    /**
     * Always targets cloudId. The coordinates are followed by two zero bytes and false.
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
     * Mount packet for cloudId with a count of 1 and slimeId as its single passenger.
     */
    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(cloudId);
        buf.d(1);
        buf.d(slimeId);

        return new PacketPlayOutMount(buf);
    }
}
