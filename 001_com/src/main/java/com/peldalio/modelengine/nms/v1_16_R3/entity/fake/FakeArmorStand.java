/*
 * Builds packets for a client-only armor stand whose position, yaw, metadata and equipment live
 * only as fields on the server side. Each setter changes a cached DataWatcher item and marks it
 * dirty, and updateMeta later gathers the dirty items into one metadata packet. The position
 * methods compare the new location and yaw byte with the stored ones and return null, a look
 * packet or a teleport packet. Those packets add the pivot offset that updateOffset caches per yaw
 * byte from the display slot and the small flag. spawn or updateYaw must run before the position
 * methods, because they read that offset directly. createRealRenderer is the one path that adds a
 * real entity to the world.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.IChatMutableComponent;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {

	private final int entityId;
	private final UUID uuid;
	private final Vector location = new Vector();
	private byte lastYaw;
	private Vector lastOffset;
	/**
	 * Set after a calibrated update has sent an interpolated point, so the next calibrated call
	 * with the same location and yaw sends the exact one.
	 */
	private boolean sendCancelPacket;

	/**
	 * These cached flags let the setters return early when the value doesn't change.
	 */
	private boolean isInvisible = false;
	private boolean isGlowing = false;

	private final DataWatcher.Item<Byte> commonDataItem;
	private final DataWatcher.Item<Integer> airTickDataItem;
	private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
	private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
	private boolean isCustomNameVisible = false;

	private boolean isSmall = false;

	private final DataWatcher.Item<Byte> standDataItem;
	/**
	 * Null until setRotation runs; setDisplay copies whatever value it holds into the new pose
	 * item.
	 */
	private Vector3f rotation;
	/**
	 * Not final, because setDisplay swaps it for an item bound to the head, main-arm or off-arm
	 * pose.
	 */
	private DataWatcher.Item<Vector3f> rotationDataItem;

	private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

	public FakeArmorStand(double x, double y, double z) {
		this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
		this.uuid = UUID.randomUUID();

		this.location.setX(x)
				.setY(y)
				.setZ(z);

		this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
		this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
		this.customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
		this.customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);

		// Starts with bit 4 set; setSmall toggles bit 0 of the same byte.
		this.standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
		this.rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
	}

	public void setLocation(double x, double y, double z) {
		this.location.setX(x)
				.setY(y)
				.setZ(z);
	}

	public PacketPlayOutSpawnEntity spawn() {
		return spawn(0);
	}

	public PacketPlayOutSpawnEntity spawn(float yaw) {
		byte rot = TMath.rotToByte(yaw);
		updateOffset(rot);

		PacketDataSerializer dataSerializer = NetworkUtils.createByteBuf();
		dataSerializer.d(entityId);
		dataSerializer.a(uuid);
		dataSerializer.d(IRegistry.ENTITY_TYPE.a(EntityTypes.ARMOR_STAND));
		dataSerializer.writeDouble(location.getX() + lastOffset.getX());
		dataSerializer.writeDouble(location.getY() + lastOffset.getY());
		dataSerializer.writeDouble(location.getZ() + lastOffset.getZ());
		dataSerializer.writeByte(0);
		// Unlike the area effect cloud, the rot byte is written here, so the stand spawns already
		// turned.
		dataSerializer.writeByte(rot);
		dataSerializer.writeInt(0);
		dataSerializer.writeShort(0);
		dataSerializer.writeShort(0);
		dataSerializer.writeShort(0);

		return NetworkUtils.writeData(new PacketPlayOutSpawnEntity(), dataSerializer);
	}

	public PacketPlayOutEntityMetadata updateMeta(boolean force) {
		// Returns null when force is false and nothing is dirty; with force, all six items are
		// sent.
		List<DataWatcher.Item<?>> itemList = packData(force);
		if(itemList.isEmpty())
			return null;

		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		NetworkUtils.packMeta(itemList, data);

		return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), data);
	}

	public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
		return updatePosition(0, vector);
	}

	public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
		byte rot = TMath.rotToByte(yaw);
		// With the location unchanged, a new yaw needs only a look packet when the new offset
		// matches the old one; otherwise it needs a teleport to the shifted point.
		if(TMath.isSimilar(location, vector)) {
			if(lastYaw == rot)
				return null;

			// lastOffset is cloned without a null check, so spawn or updateYaw must have set it
			// first.
			Vector oldOffset = lastOffset.clone();
			updateOffset(rot);
			if(TMath.isSimilar(oldOffset, lastOffset))
				return createYawPacket(rot);

			return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
		}

		// A new location always gets a teleport, and the offset is refreshed first only when the
		// yaw byte changed.
		if(lastYaw != rot)
			updateOffset(rot);

		location.zero().add(vector);
		return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), rot);
	}

	public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
		return updatePositionCalibrated(0, vector);
	}

	public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
		byte rot = TMath.rotToByte(yaw);
		if(TMath.isSimilar(location, vector)) {
			if(lastYaw == rot) {
				// Send one more update to correct for any error
				if(sendCancelPacket) {
					sendCancelPacket = false;
					return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
				}
				return null;
			}

			Vector oldOffset = lastOffset.clone();
			updateOffset(rot);
			if(TMath.isSimilar(oldOffset, lastOffset))
				return createYawPacket(rot);

			sendCancelPacket = true;
			// The teleport targets a point from TMath.lerp with factor 3 between the old and new
			// offsets. sendCancelPacket makes the next call with the same location and yaw send
			// the exact point.
			Vector lerp = TMath.lerp(oldOffset, lastOffset, 3);
			return createTeleportPacket(location.getX() + lerp.getX(), location.getY() + lerp.getY(), location.getZ() + lerp.getZ(), lastYaw);
		}

		// The previously sent point must be captured here, before the offset and location are
		// overwritten below.
		Vector oldLocation = new Vector(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
		if(lastYaw != rot)
			updateOffset(rot);

		location.zero().add(vector);
		Vector newLocation = new Vector(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
		// If the next call has the same location and yaw, it sends the exact newLocation. If the
		// location changes again instead, the next lerp starts from this stored exact point, not
		// the intermediate one that was sent.
		sendCancelPacket = true;
		Vector lerp = TMath.lerp(oldLocation, newLocation, 3);
		return createTeleportPacket(lerp.getX(), lerp.getY(), lerp.getZ(), rot);
	}

	private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte rot) {
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		data.writeDouble(x);
		data.writeDouble(y);
		data.writeDouble(z);
		data.writeByte(rot);
		// The pitch byte is zero and on-ground is false, both here and in createYawPacket.
		data.writeByte(0);
		data.writeBoolean(false);

		return NetworkUtils.writeData(new PacketPlayOutEntityTeleport(), data);
	}

	/**
	 * Changes lastYaw through updateOffset, so the cached offset follows the new yaw byte.
	 */
	public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
		byte rot = TMath.rotToByte(yaw);

		// force sends the look packet even when the yaw byte is unchanged; updateOffset then does
		// nothing unless the offset is still null.
		if(!force && lastYaw == rot)
			return null;

		updateOffset(rot);
		return createYawPacket(rot);
	}

	private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte yaw) {
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		data.writeByte(yaw);
		data.writeByte(0);
		data.writeBoolean(false);

		return NetworkUtils.writeData(new PacketPlayOutEntity.PacketPlayOutEntityLook(), data);
	}

	public PacketPlayOutEntityEquipment updateEquipment(ItemStack itemStack) {
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		int slot;
		// Slot bytes 0 and 1 go with the hand displays, and every other display uses 5.
		switch (display) {
			case MAIN_HAND -> slot = 0;
			case OFF_HAND -> slot = 1;
			default -> slot = 5;
		}
		data.writeByte(slot);
		// The item is copied to an NMS stack, so later changes to the Bukkit stack aren't sent
		// until this method is called again.
		data.a(CraftItemStack.asNMSCopy(itemStack));

		return NetworkUtils.writeData(new PacketPlayOutEntityEquipment(), data);
	}

	public PacketPlayOutMount addPassengers(Set<Entity> bukkitEntities) {
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		// Writes the passenger count, then each id in the set's iteration order.
		data.d(bukkitEntities.size());

		for (Entity bukkitEntity : bukkitEntities)
			data.d(bukkitEntity.getEntityId());

		return NetworkUtils.writeData(new PacketPlayOutMount(), data);
	}

	public void setInvisible(boolean invisible) {
		if(isInvisible == invisible)
			return;

		isInvisible = invisible;
		// Bit 5 of the common flags byte; setGlowing uses bit 6. Marking the item dirty makes the
		// next non-forced updateMeta include it.
		NMSUtils.setBit(commonDataItem, 5, invisible);;
		commonDataItem.a(true);
	}

	public void setGlowing(boolean glowing) {
		if(isGlowing == glowing)
			return;

		isGlowing = glowing;
		NMSUtils.setBit(commonDataItem, 6, glowing);
		commonDataItem.a(true);
	}
	
	public void setCustomName(String s) {
		// Has no equality check, so every call marks the name dirty. The string goes through
		// ComponentUtil's JSON form before parsing, and ofNullable turns a null parse result into
		// an empty name.
		IChatMutableComponent serialize = (IChatMutableComponent) IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(s));
		customNameDataItem.a(Optional.ofNullable(serialize));
		customNameDataItem.a(true);
	}

	public void setCustomNameVisible(boolean visible) {
		if(visible == isCustomNameVisible)
			return;

		isCustomNameVisible = visible;
		customNameVisibleDataItem.a(visible);
		customNameVisibleDataItem.a(true);
	}

	public void setSmall(boolean small) {
		if(isSmall == small)
			return;

		isSmall = small;
		// The offset is refreshed only once it exists, since updateOffset computes it on first
		// use.
		if (lastOffset != null)
			lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
		NMSUtils.setBit(standDataItem, 0, small);;
		standDataItem.a(true);
	}

	public void setRotation(EulerAngle eulerAngle) {
		Vector3f rot = NMSUtils.toNMS(eulerAngle);
		// rotation starts null, so the first call always stores the value.
		if(rot.equals(rotation))
			return;

		rotation = rot;
		rotationDataItem.a(rot);
		rotationDataItem.a(true);
	}

	public void setDisplay(FakeEntity.DisplaySlot slot) {
		if(display == slot)
			return;

		display = slot;
		if (lastOffset != null)
			lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
		// Makes a new item for the pose that matches the slot, carrying the current rotation, and
		// marks it dirty so the next updateMeta sends it. The old item is dropped along with its
		// dirty flag.
		switch (slot) {
			case MAIN_HAND -> rotationDataItem = new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
			case OFF_HAND -> rotationDataItem = new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
			default -> rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
		}
		rotationDataItem.a(true);
	}

	public void createRealRenderer(World world, ItemStack itemStack) {
		WorldServer handle = ((CraftWorld) world).getHandle();
		EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.ARMOR_STAND, handle);
		// Needs lastOffset from an earlier spawn or position update, and places the real stand at
		// the same offset point the packets use.
		armorStand.setPosition(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
		float yawDegrees = TMath.byteToRot(lastYaw);
		armorStand.yaw = yawDegrees;
		armorStand.n(yawDegrees);
		armorStand.setHeadRotation(yawDegrees);
		armorStand.setMarker(true);
		armorStand.setSmall(isSmall());
		armorStand.setNoGravity(true);
		armorStand.setInvisible(true);
		armorStand.setHeadPose(rotation);
		// The item always goes in the head slot with the head pose, whatever the display slot is.
		armorStand.setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack));
		handle.addEntity(armorStand);
	}

	private List<DataWatcher.Item<?>> packData(boolean force) {
		if(force)
			return List.of(commonDataItem, airTickDataItem, customNameDataItem, customNameVisibleDataItem, standDataItem, rotationDataItem);

		List<DataWatcher.Item<?>> items = new ArrayList<>();
		addDirtyData(items, commonDataItem);
		addDirtyData(items, airTickDataItem);
		addDirtyData(items, customNameDataItem);
		addDirtyData(items, customNameVisibleDataItem);
		addDirtyData(items, standDataItem);
		addDirtyData(items, rotationDataItem);
		return items;
	}

	private void addDirtyData(List<DataWatcher.Item<?>> item, DataWatcher.Item<?> dataWatcherItem) {
		// Clearing the flag right after collecting the item means each change is sent once.
		if(dataWatcherItem.c()) {
			item.add(dataWatcherItem);
			dataWatcherItem.a(false);
		}
	}
	
	/**
	 * Recomputed only on a new yaw byte or on first use; setSmall and setDisplay refresh it
	 * themselves.
	 */
	private void updateOffset(byte rot) {
		if(lastYaw != rot || lastOffset == null) {
			lastYaw = rot;
			lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
		}
	}

	public int getEntityId() {
		return entityId;
	}

	public UUID getUuid() {
		return uuid;
	}

	public Vector getLocation() {
		return location;
	}

	public boolean isInvisible() {
		return isInvisible;
	}

	public boolean isGlowing() {
		return isGlowing;
	}

	public boolean isSmall() {
		return isSmall;
	}

	public Vector3f getRotation() {
		return rotation;
	}

	public FakeEntity.DisplaySlot getDisplay() {
		return display;
	}
}
