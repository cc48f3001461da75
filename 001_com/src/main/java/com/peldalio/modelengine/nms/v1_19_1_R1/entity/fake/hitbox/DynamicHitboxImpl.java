/*
 * Packet-only hitbox shown to one player at a time: a slime entity mounted on a cloud entity,
 * neither of which exists on the server. spawn sends both entities 60 above the player, together
 * with prebuilt metadata and the mount. After that only the cloud is teleported: to a ray-trace
 * hit in updateActive, or back above the player in updateInactive.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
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

    // vertical offset applied to the ray hit position
    private final static double OFFSET = -0.6351;
    private final int slimeId;
    private final UUID slimeUUID;
    private final int cloudId;
    private final UUID cloudUUID;
    private final PacketPlayOutEntityMetadata slimeMeta;
    private final PacketPlayOutEntityMetadata cloudMeta;

    /**
     * Takes two consecutive ids from the shared counter, slime first, and builds both metadata
     * packets once so each spawn resends the same instances.
     */
    public DynamicHitboxImpl(AtomicInteger counter) {
        slimeId = counter.incrementAndGet();
        slimeUUID = UUID.randomUUID();

        cloudId = counter.incrementAndGet();
        cloudUUID = UUID.randomUUID();

        // The same flags item goes into both metadata lists; the slime also gets its air value and
        // a size of 2, and the cloud gets a radius of 0.
        DataWatcher.Item<Byte> slimeStatus = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        DataWatcher.Item<Integer> airTick = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        DataWatcher.Item<Integer> size = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2);
        DataWatcher.Item<Float> radius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);

        slimeMeta = meta(slimeId, List.of(slimeStatus, airTick, size));

        cloudMeta = meta(cloudId, List.of(slimeStatus, radius));

    }

    @Override
    public void spawn(Player player) {
        Location location = player.getLocation();
        // Both entities spawn 60 above the player, and the mount is sent after the two spawn
        // packets so it names entities already sent.
        PacketPlayOutSpawnEntity slimePacket = spawnSlime(location.getX(), location.getY() + 60, location.getZ());
        PacketPlayOutSpawnEntity cloudPacket = spawnCloud(location.getX(), location.getY() + 60, location.getZ());
        PacketPlayOutMount mount = addPassengers();

        NetworkUtils.send(player, slimePacket, cloudPacket, slimeMeta, cloudMeta, mount);
    }

    @Override
    public void updateActive(Player player, RayTraceResult trace) {
        Vector hitPos = trace.getHitPosition();
        // Only the cloud is moved, and the slime rides it through the mount sent in spawn. A hit
        // at y 64.0 puts the cloud at 63.3649.
        PacketPlayOutEntityTeleport teleport = move(hitPos.getX(), hitPos.getY() + OFFSET, hitPos.getZ());

        NetworkUtils.send(player, teleport);
    }

    @Override
    public void updateInactive(Player player) {
        Location location = player.getLocation();
        // Parks the pair 60 above the player but no lower than -120: a player at y 70 gives 130,
        // and one at y -200 gives -120 instead of -140.
        PacketPlayOutEntityTeleport teleport = move(location.getX(), Math.max(location.getY() + 60, -120), location.getZ());

        NetworkUtils.send(player, teleport);
    }

    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        // Fields are written in the order the PacketPlayOutSpawnEntity buffer constructor reads
        // them, so adding or reordering a write shifts every later field. The type id comes from
        // the registry lookup, and every field after the coordinates is zero.
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        buff.d(slimeId); // entity id
        buff.a(slimeUUID); // uuid
        buff.d(IRegistry.X.a(EntityTypes.aG));
        buff.writeDouble(x); // x-pos
        buff.writeDouble(y); // y-pos
        buff.writeDouble(z); // z-pos
        buff.writeByte(0); // x-rotation
        buff.writeByte(0); // y-rotation
        buff.writeInt(0);
        buff.writeShort(0);
        buff.writeShort(0);
        buff.writeShort(0);
        return new PacketPlayOutSpawnEntity(buff);
    }

    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        buff.d(cloudId);
        buff.a(cloudUUID);
        buff.d(IRegistry.X.a(EntityTypes.c));
        buff.writeDouble(x); // x-pos
        buff.writeDouble(y); // y-pos
        buff.writeDouble(z); // z-pos
        buff.writeByte(0);
        buff.writeByte(0);
        buff.writeInt(0);
        buff.writeShort(0);
        buff.writeShort(0);
        buff.writeShort(0);
        return new PacketPlayOutSpawnEntity(buff);
    }

    /**
     * Serializes the entity id followed by the given items through DataWatcher's static writer.
     */
    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> items) {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        buff.d(id);
        DataWatcher.a(items, buff);
        return new PacketPlayOutEntityMetadata(buff);
    }

    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        // Always targets the cloud id, with zero rotation bytes and a false final flag.
        buff.d(cloudId);
        buff.writeDouble(x);
        buff.writeDouble(y);
        buff.writeDouble(z);
        buff.writeByte(0);
        buff.writeByte(0);
        buff.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buff);
    }

    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        // Mount layout: the vehicle id (the cloud), a passenger count of 1, then the slime id.
        buff.d(cloudId);
        buff.d(1);
        buff.d(slimeId);
        return new PacketPlayOutMount(buff);
    }
}
