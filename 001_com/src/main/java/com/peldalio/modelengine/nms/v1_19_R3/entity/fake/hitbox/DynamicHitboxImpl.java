/*
 * Builds raw packets for two client-only entities, which the code calls slime and cloud, with ids
 * taken from a shared AtomicInteger and random UUIDs. spawn sends both entities 60 blocks above
 * the player, sends their metadata and mounts the slime on the cloud. After that, only the cloud
 * is teleported: to a ray-trace hit position while active, and back above the player while
 * inactive. The metadata packets are built once in the constructor and reused for every player.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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

    /**
     * Added to the Y of the ray-trace hit before the cloud is teleported there.
     */
    private static final double OFFSET = -0.6351;

    /**
     * Each instance takes two consecutive values from the shared counter, slime first and then
     * cloud.
     */
    private final int slimeId, cloudId;
    private final UUID slimeUUID, cloudUUID;
    private final PacketPlayOutEntityMetadata slimeMeta, cloudMeta;

    public DynamicHitboxImpl(AtomicInteger atomic) {
        this.slimeId = atomic.incrementAndGet();
        this.slimeUUID = UUID.randomUUID();
        this.cloudId = atomic.incrementAndGet();
        this.cloudUUID = UUID.randomUUID();

        var slimeFlag = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        var slimeTick = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        var slimeSize = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        var cloudFlag = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        var cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0F);
        // Both metadata packets are fixed at construction time, so every spawn sends the same
        // values.
        this.slimeMeta = this.meta(this.slimeId, List.of(slimeFlag, slimeTick, slimeSize));
        this.cloudMeta = this.meta(this.cloudId, List.of(cloudFlag, cloudRadius));
    }

    @Override
    public void spawn(Player player) {
        var loc = player.getLocation();
        var slime = this.spawnSlime(loc.getX(), loc.getY() + 60, loc.getZ());
        var cloud = this.spawnCloud(loc.getX(), loc.getY() + 60, loc.getZ());
        var mount = this.addPassengers();

        NetworkUtils.send(player, slime, cloud, this.slimeMeta, this.cloudMeta, mount);
    }

    @Override
    public void updateActive(Player player, RayTraceResult result) {
        var pos = result.getHitPosition();
        // Only the cloud is moved; the slime rides it because of the mount packet sent in spawn.
        var move = this.move(pos.getX(), pos.getY() + OFFSET, pos.getZ());

        NetworkUtils.send(player, move);
    }

    @Override
    public void updateInactive(Player player) {
        var loc = player.getLocation();
        // The Y is 60 above the player but never below -120; a player at -200 gives -140, which is
        // raised to -120.
        var move = this.move(loc.getX(), Math.max(loc.getY() + 60, -120), loc.getZ());

        NetworkUtils.send(player, move);
    }

    /**
     * Values are written in the order PacketPlayOutSpawnEntity reads them: id, UUID, registry id
     * of EntityTypes.aL, position, two bytes, an int and three shorts, with all of the last six
     * set to zero.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        var buf = NetworkUtils.createByteBuf();
        buf.d(this.slimeId);
        buf.a(this.slimeUUID);
        buf.d(BuiltInRegistries.h.a(EntityTypes.aL));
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
     * Same layout as spawnSlime, but with the cloud's id, UUID and the type EntityTypes.c.
     */
    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        var buf = NetworkUtils.createByteBuf();
        buf.d(this.cloudId);
        buf.a(this.cloudUUID);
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
     * Writes the entity id and then the packed data items into one metadata packet.
     */
    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> list) {
        var buf = NetworkUtils.createByteBuf();
        buf.d(id);
        NetworkUtils.pack(list, buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    /**
     * Always targets the cloud id and writes zero for both bytes and false for the boolean.
     */
    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        var buf = NetworkUtils.createByteBuf();
        buf.d(this.cloudId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * Writes the vehicle id (the cloud), a passenger count of 1 and then the slime id.
     */
    public PacketPlayOutMount addPassengers() {
        var buf = NetworkUtils.createByteBuf();
        buf.d(this.cloudId);
        buf.d(1);
        buf.d(this.slimeId);
        return new PacketPlayOutMount(buf);
    }
}
