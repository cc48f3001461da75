/*
 * Packet-only hitbox for one player, made of a slime riding an area effect cloud. The constructor
 * draws two consecutive ids from the shared counter, picks random UUIDs and prebuilds both
 * metadata packets. spawn sends the spawn, metadata and mount packets. Each later update teleports
 * only the cloud, and the slime rides along as its passenger. updateActive places the cloud at a
 * ray trace hit, and updateInactive parks it above the player.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox;

import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class DynamicHitboxImpl implements DynamicHitbox {
	/**
	 * Vertical shift added to the hit position's y in updateActive before the cloud is teleported.
	 */
	private static final double OFFSET = -0.6351;

	private final int slimeId;
	private final UUID slimeUUID;
	private final int cloudId;
	private final UUID cloudUUID;

	private final PacketPlayOutEntityMetadata slimeMeta;
	private final PacketPlayOutEntityMetadata cloudMeta;

	public DynamicHitboxImpl(AtomicInteger counter) {
		// Slime
		slimeId = counter.incrementAndGet();
		slimeUUID = UUID.randomUUID();

		// Cloud
		cloudId = counter.incrementAndGet();
		cloudUUID = UUID.randomUUID();

		// Meta
		DataWatcher.Item<Byte> commonData = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);

		// Both lists share one common data item; metadata is packed once here and the resulting
		// packets are reused on every spawn.
		List<DataWatcher.Item<?>> slimeItems = List.of(
				commonData,
				new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE),
				new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 2));

		List<DataWatcher.Item<?>> cloudItems = List.of(
				commonData,
				new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0F));

		slimeMeta = meta(slimeId, slimeItems);
		cloudMeta = meta(cloudId, cloudItems);
	}

	@Override
	public void spawn(Player p) {
		Location loc = p.getLocation();
		// Both entities spawn 60 blocks above the player, and the mount packet is sent last so the
		// client already has both ids.
		PacketPlayOutSpawnEntityLiving spawn1 = spawnSlime(
				loc.getX(),
				loc.getY() + 60,
				loc.getZ());

		PacketPlayOutSpawnEntity spawn2 = spawnCloud(
				loc.getX(),
				loc.getY() + 60,
				loc.getZ());

		PacketPlayOutMount mount = addPassengers();

		NetworkUtils.send(p,
				spawn1,
				spawn2,
				slimeMeta,
				cloudMeta,
				mount);
	}

	@Override
	public void updateActive(Player p, RayTraceResult result) {
		Vector hitLoc = result.getHitPosition();
		// Only the cloud is teleported; a hit at y 70.0 places it at y 69.3649.
		PacketPlayOutEntityTeleport packet = move(hitLoc.getX(), hitLoc.getY() + OFFSET, hitLoc.getZ());
		NetworkUtils.send(p, packet);
	}

	@Override
	public void updateInactive(Player p) {
		Location pLoc = p.getLocation();
		// Parked 60 above the player but never below -120; a player at y -200 gives -140, which is
		// raised to -120.
		PacketPlayOutEntityTeleport packet = move(
				pLoc.getX(),
				Math.max(pLoc.getY() + 60, -120),
				pLoc.getZ());

		NetworkUtils.send(p, packet);
	}

	private PacketPlayOutSpawnEntityLiving spawnSlime(double x, double y, double z) {
		// The buffer is filled in the packet's own field order and then loaded into an empty
		// packet by NetworkUtils.writeData, so these writes may not be reordered.
		PacketDataSerializer serializer = NetworkUtils.createByteBuf();

		serializer.d(slimeId);
		serializer.a(slimeUUID);
		serializer.d(IRegistry.ENTITY_TYPE.a(EntityTypes.SLIME));
		serializer.writeDouble(x);
		serializer.writeDouble(y);
		serializer.writeDouble(z);
		serializer.writeByte(0);
		serializer.writeByte(0);
		serializer.writeInt(0);
		serializer.writeShort(0);
		serializer.writeShort(0);
		serializer.writeShort(0);

		return NetworkUtils.writeData(new PacketPlayOutSpawnEntityLiving(), serializer);
	}

	private PacketPlayOutSpawnEntity spawnCloud(double x, double y, double z) {
		// Same layout as spawnSlime; only the id, UUID and entity type differ.
		PacketDataSerializer serializer = NetworkUtils.createByteBuf();

		serializer.d(cloudId);
		serializer.a(cloudUUID);
		serializer.d(IRegistry.ENTITY_TYPE.a(EntityTypes.AREA_EFFECT_CLOUD));
		serializer.writeDouble(x);
		serializer.writeDouble(y);
		serializer.writeDouble(z);
		serializer.writeByte(0);
		serializer.writeByte(0);
		serializer.writeInt(0);
		serializer.writeShort(0);
		serializer.writeShort(0);
		serializer.writeShort(0);

		return NetworkUtils.writeData(new PacketPlayOutSpawnEntity(), serializer);
	}

	private PacketPlayOutEntityMetadata meta(int id, List<DataWatcher.Item<?>> items) {
		PacketDataSerializer serializer = NetworkUtils.createByteBuf();

		// Entity id first, then the packed metadata items.
		serializer.d(id);
		NetworkUtils.packMeta(items, serializer);

		return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), serializer);
	}

	private PacketPlayOutEntityTeleport move(double x, double y, double z) {
		PacketDataSerializer serializer = NetworkUtils.createByteBuf();

		// Teleports always target the cloud id, with both rotation bytes zero and the on-ground
		// flag false.
		serializer.d(cloudId);
		serializer.writeDouble(x);
		serializer.writeDouble(y);
		serializer.writeDouble(z);
		serializer.writeByte(0);
		serializer.writeByte(0);
		serializer.writeBoolean(false);

		return NetworkUtils.writeData(new PacketPlayOutEntityTeleport(), serializer);
	}

	/**
	 * Rebuilt on each call rather than cached like the metadata packets.
	 */
	public PacketPlayOutMount addPassengers() {
		PacketDataSerializer serializer = NetworkUtils.createByteBuf();

		// Cloud id as the vehicle, then a passenger count of 1, then the slime id.
		serializer.d(cloudId);
		serializer.d(1);
		serializer.d(slimeId);

		return NetworkUtils.writeData(new PacketPlayOutMount(), serializer);
	}
}
