/*
 * Builds the network packets for a client-only area effect cloud that exists only as an entity id,
 * a random UUID and a stored position. spawn, meta, updatePosition and addPassengers each
 * serialize their fields into a fresh buffer and wrap it in the matching packet, so no server
 * entity is created. Every sent position is the stored location plus a pivot offset, lowered by
 * 0.375. updateOffset caches that offset per yaw byte from the display slot and the small flag.
 * The offset is null until spawn or a non-null updatePosition has run.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.util.Vector;

public class FakeAreaEffectCloud {
	private final int entityId;
	private final UUID uuid;
	private final Vector location = new Vector();
	private byte lastYaw;
	private Vector lastOffset;
	
	private final DataWatcher.Item<Byte> commonDataItem;
	private final DataWatcher.Item<Float> cloudRadius;
	
	private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
	private boolean isSmall;

	public FakeAreaEffectCloud(double x, double y, double z) {
		// Each instance takes the next value of the shared entity counter.
		this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
		this.uuid = UUID.randomUUID();
		
		this.location.setX(x)
				.setY(y)
				.setZ(z);

		// Bit 5 of the common flags byte is set from the start; FakeArmorStand.setInvisible
		// toggles the same bit. The radius starts at 0.
		this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
		this.cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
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
		// The fields go in this order: VarInt entity id, UUID, VarInt entity type id, three
		// position doubles, two rotation bytes, an int of object data and three velocity shorts.
		// The rotation bytes, data and velocity are all zero, and rot only picks the offset and is
		// never written.
		dataSerializer.d(entityId);
		dataSerializer.a(uuid);
		dataSerializer.d(IRegistry.ENTITY_TYPE.a(EntityTypes.AREA_EFFECT_CLOUD));
		dataSerializer.writeDouble(location.getX() + lastOffset.getX());
		dataSerializer.writeDouble(location.getY() + lastOffset.getY() + -0.375);
		dataSerializer.writeDouble(location.getZ() + lastOffset.getZ());
		dataSerializer.writeByte(0);
		dataSerializer.writeByte(0);
		dataSerializer.writeInt(0);
		dataSerializer.writeShort(0);
		dataSerializer.writeShort(0);
		dataSerializer.writeShort(0);

		return NetworkUtils.writeData(new PacketPlayOutSpawnEntity(), dataSerializer);
	}

	public PacketPlayOutEntityMetadata meta() {
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		// Both items are sent on every call, because this class keeps no dirty tracking as
		// FakeArmorStand does.
		NetworkUtils.packMeta(List.of(commonDataItem, cloudRadius), data);

		return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), data);
	}

	public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
		return updatePosition(0, vector);
	}

	public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
		final byte rot = TMath.rotToByte(yaw);
		// Returns null when the position is similar to the stored one and the yaw byte is
		// unchanged, so callers must skip sending on null.
		if(TMath.isSimilar(this.location, vector) && this.lastYaw == rot) {
			return null;
		}

		updateOffset(rot);
		// The vector's values are copied into the stored location, so later changes to the
		// caller's vector don't move this entity.
		this.location.zero().add(vector);
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		data.writeDouble(location.getX() + lastOffset.getX());
		data.writeDouble(location.getY() + lastOffset.getY() + -0.375);
		data.writeDouble(location.getZ() + lastOffset.getZ());
		// The yaw and pitch bytes are zero and on-ground is false, so the yaw only affects the
		// offset.
		data.writeByte(0);
		data.writeByte(0);
		data.writeBoolean(false);

		return NetworkUtils.writeData(new PacketPlayOutEntityTeleport(), data);
	}

	public PacketPlayOutMount addPassengers(int... entityIds) {
		PacketDataSerializer data = NetworkUtils.createByteBuf();
		data.d(entityId);
		// The whole array is written as the passenger list of this entity.
		data.a(entityIds);

		return NetworkUtils.writeData(new PacketPlayOutMount(), data);
	}
	
	/**
	 * The offset is recomputed on a new yaw byte or on first use. setDisplay and setSmall refresh
	 * it for the current yaw byte.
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

	public Vector getLastOffset() {
		return lastOffset;
	}

	public FakeEntity.DisplaySlot getDisplay() {
		return display;
	}

	public void setDisplay(FakeEntity.DisplaySlot display) {
		this.display = display;
		// Before the first updateOffset call the offset stays null and is left for that call to
		// compute, using the display and flag set here.
		if(lastOffset != null)
			lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
	}

	public boolean isSmall() {
		return isSmall;
	}

	public void setSmall(boolean small) {
		this.isSmall = small;
		if(lastOffset != null)
			lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
	}
}
