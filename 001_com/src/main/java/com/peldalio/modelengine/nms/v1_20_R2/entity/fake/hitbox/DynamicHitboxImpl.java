/*
 * Builds raw client-bound packets for two client-only entities, a slime that rides a cloud, used
 * as a hitbox that moves with each player's aim. The constructor takes two ids from the shared
 * counter, gives each entity a random UUID and builds both metadata packets once, so they can be
 * reused. spawn sends the spawn, metadata and mount packets to one player. updateActive then
 * teleports the cloud to a ray-trace hit, and updateInactive parks it above the player. Only the
 * cloud is ever moved; the slime follows it as its passenger, and nothing exists on the server
 * side.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.val;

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
     * Added to the hit position's Y in updateActive; a hit at Y 70.0 places the cloud at 69.3649.
     */
    private static final double OFFSET = -0.6351d;

    /**
     * The ids are consecutive: with the counter at 100 the slime gets 101 and the cloud gets 102.
     */
    private final int slimeId, cloudId;
    private final UUID slimeUUID, cloudUUID;
    private final PacketPlayOutEntityMetadata slimeMeta, cloudMeta;

    public DynamicHitboxImpl(AtomicInteger idCounter) {
        slimeId = idCounter.incrementAndGet();
        slimeUUID = UUID.randomUUID();

        cloudId = idCounter.incrementAndGet();
        cloudUUID = UUID.randomUUID();

        // The same invisibility item appears in both metadata lists.
        val common = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20); // Add full invisibility
        val aTick = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE); // Max out the slime's air ticks
        val slimeSize = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2); // Slime size
        val radius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0F); // Set the radius of the cloud particle to be zero

        // Built once here and resent unchanged on every spawn call.
        slimeMeta = meta(slimeId, List.of(common, aTick, slimeSize));
        cloudMeta = meta(cloudId, List.of(common, radius));
    }

    @Override
    public void spawn(Player player) {
        Location loc = player.getLocation();

        // Spawn 60 blocks above the player; the entity is moved manually afterwards.
        PacketPlayOutSpawnEntity slime = spawnSlime(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutSpawnEntity cloud = spawnCloud(loc.getX(), loc.getY() + 60, loc.getZ());
        PacketPlayOutMount mount = addPassengers();

        // Both spawn packets go first, so the metadata and mount packets that follow refer to ids
        // the client already knows.
        NetworkUtils.send(player, slime, cloud, slimeMeta, cloudMeta, mount);
    }

    @Override
    public void updateActive(Player target, RayTraceResult rayTraceResult) {
        Vector hitLocation = rayTraceResult.getHitPosition();
        // Only the cloud id is teleported; the slime follows as its passenger.
        PacketPlayOutEntityTeleport pkt = move(hitLocation.getX(), hitLocation.getY() + OFFSET, hitLocation.getZ());

        NetworkUtils.send(target, pkt);
    }

    @Override
    public void updateInactive(Player target) {
        Location loc = target.getLocation();
        // A player at Y 64 parks the pair at 124; a player at Y -200 gives -140, which is raised
        // to the floor of -120.
        PacketPlayOutEntityTeleport pkt = move(loc.getX(), Math.max(loc.getY() + 60, -120), loc.getZ());

        NetworkUtils.send(target, pkt);
    }

    /**
     * Fields are written in the order the PacketPlayOutSpawnEntity constructor reads them back, so
     * reordering any write would corrupt the packet.
     */
    private PacketPlayOutSpawnEntity spawnSlime(double x, double y, double z) {
        PacketDataSerializer pb = NetworkUtils.createByteBuf();
        pb.c(slimeId);                                              // entity id
        pb.a(slimeUUID);                                            // uuid
        pb.c(BuiltInRegistries.h.a(EntityTypes.aL));    // slime registry id
        pb.a(x);                                                    // x
        pb.a(y);                                                    // y
        pb.a(z);                                                    // z
        pb.k(0);                                                    // rot
        pb.k(0);                                                    // y rot
        pb.p(0);                                                    // y head rot
        pb.l(0);                                                    // x vel
        pb.l(0);                                                    // y vel
        pb.l(0);                                                    // z vel
        return new PacketPlayOutSpawnEntity(pb);
    }

    /**
     * Same layout as spawnSlime, differing only in the id, UUID and entity type.
     */
    private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
        PacketDataSerializer pb = NetworkUtils.createByteBuf();
        pb.c(cloudId);                                              // entity id
        pb.a(cloudUUID);                                            // uuid
        pb.c(BuiltInRegistries.h.a(EntityTypes.c));     // cloud registry id
        pb.a(x);                                                    // x
        pb.a(y);                                                    // y
        pb.a(z);                                                    // z
        pb.k(0);                                                    // rot
        pb.k(0);                                                    // y rot
        pb.p(0);                                                    // y head rot
        pb.l(0);                                                    // x vel
        pb.l(0);                                                    // y vel
        pb.l(0);                                                    // z vel
        return new PacketPlayOutSpawnEntity(pb);
    }

    /**
     * Writes the entity id and then the packed items into the form PacketPlayOutEntityMetadata
     * reads back.
     */
    private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> items) {
        PacketDataSerializer pb = NetworkUtils.createByteBuf();
        pb.c(id);
        NetworkUtils.pack(items, pb);

        return new PacketPlayOutEntityMetadata(pb);
    }

    /**
     * Every teleport built here targets cloudId.
     */
    private PacketPlayOutEntityTeleport move(double x, double y, double z) {
        PacketDataSerializer pb = NetworkUtils.createByteBuf();

        pb.c(cloudId);
        pb.a(x);
        pb.a(y);
        pb.a(z);
        pb.k(0);
        pb.k(0);

        pb.a(false);

        return new PacketPlayOutEntityTeleport(pb);
    }

    /**
     * A mount packet listing exactly one passenger, the slime, on the cloud.
     */
    public PacketPlayOutMount addPassengers() {
        PacketDataSerializer pb = NetworkUtils.createByteBuf();

        pb.c(cloudId);      // The cloud is the mount and the slime rides it
        pb.c(1);            // passenger size
        pb.c(slimeId);      // passenger id

        return new PacketPlayOutMount(pb);
    }
}
