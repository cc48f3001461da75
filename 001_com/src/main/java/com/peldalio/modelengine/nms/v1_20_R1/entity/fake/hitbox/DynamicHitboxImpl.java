/*
 * DynamicHitboxImpl builds per-player packets for two client-side entities, where the one with
 * slimeId is mounted as a passenger on the one with cloudId. spawn creates both 60 blocks above
 * the player, sends their metadata and mounts them. updateActive then teleports only the cloud
 * entity to a ray hit point, and updateInactive sends it back above the player; the mounted entity
 * moves with it. Both metadata packets are built once in the constructor and reused for every
 * player.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * Added to the hit position's Y: a hit at Y 64.0 places the cloud entity at 63.3649.
     */
    private static final double OFFSET = -0.6351;

    private final int slimeId;
    private final UUID slimeUUID;

    private final int cloudId;
    private final UUID cloudUUID;

    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    /**
     * Takes two consecutive ids from the shared counter: at 100, slimeId becomes 101 and cloudId
     * 102.
     */
    public DynamicHitboxImpl(AtomicInteger id) {
        this.slimeId = id.incrementAndGet();
        this.slimeUUID = UUID.randomUUID();
        this.cloudId = id.incrementAndGet();
        this.cloudUUID = UUID.randomUUID();

        // The same common item, with bit 5 set (value 32), goes into both metadata lists; air and
        // size go only to the slime entity, and the radius only to the cloud entity.
        DataWatcher.Item<Byte> common = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        DataWatcher.Item<Integer> air = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<Integer> slimeSize = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        DataWatcher.Item<Float> cloudSize = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
        slimeMeta = meta(slimeId, List.of(
                common,
                air,
                slimeSize
        ));
        cloudMeta = meta(cloudId, List.of(
                common,
                cloudSize
        ));
    }

    @Override
    public void spawn(Player player) {
        Location loc = player.getLocation();
        PacketPlayOutSpawnEntity spawnSlime = spawnSlime(loc.getX(), loc.getY()+60, loc.getZ());
        PacketPlayOutSpawnEntity spawnCloud = spawnCloud(loc.getX(), loc.getY()+60, loc.getZ());
        PacketPlayOutMount mount = addPassengers();

        // The spawn packets come first in the send, so the metadata and mount packets refer to
        // entities created earlier in the same batch.
        NetworkUtils.send(player, spawnSlime, spawnCloud, slimeMeta, cloudMeta, mount);
    }

    @Override
    public void updateActive(Player player, RayTraceResult result) {
        Vector loc = result.getHitPosition();
        PacketPlayOutEntityTeleport moveCloud = move(loc.getX(), loc.getY()+OFFSET, loc.getZ());
        NetworkUtils.send(player, moveCloud);
    }

    @Override
    public void updateInactive(Player player) {
        Location loc = player.getLocation();
        // The Y is clamped from below: a player at Y -200 gives -140, which becomes -120, while a
        // player at Y 10 gives 70.
        PacketPlayOutEntityTeleport moveCloud = move(loc.getX(), Math.max(loc.getY()+60, -120), loc.getZ());
        NetworkUtils.send(player, moveCloud);
    }

    /**
     * The fields are written in the order PacketPlayOutSpawnEntity reads them: varint id, UUID,
     * registry id of the type, three doubles, two bytes, an int and three shorts. Every field
     * after the position is zero.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(slimeId);
        buf.a(slimeUUID);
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

    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> data) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(id);
        NetworkUtils.pack(data, buf);

        return new PacketPlayOutEntityMetadata(buf);
    }

    /**
     * Always targets cloudId; the two bytes and the boolean are written as zero and false.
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
     * Mount layout: the vehicle cloudId, a passenger count of 1, then slimeId.
     */
    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(cloudId);
        buf.d(1);
        buf.d(slimeId);

        return new PacketPlayOutMount(buf);
    }
}
