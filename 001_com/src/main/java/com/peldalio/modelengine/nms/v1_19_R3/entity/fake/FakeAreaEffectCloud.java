/*
 * Builds spawn, metadata, teleport and mount packets for an entity that exists only on clients,
 * with an id taken from the shared entity counter and a random UUID. Every sent position is the
 * stored location plus a pivot offset from the display slot, small flag and byte yaw, lowered by
 * 0.375. updateOffset caches that offset with lastYaw, and spawn and updatePosition call it before
 * reading the offset.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.util.Vector;

public class FakeAreaEffectCloud {

    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    private byte lastYaw;
    private Vector lastOffset;

    /**
     * The common byte starts with bit 5 (0x20) set, the same bit FakeArmorStand.setInvisible
     * toggles; neither item is changed after construction, so meta always sends the same values.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    @Getter
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();

        this.location.setX(x).setY(y).setZ(z);

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        this.cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // Yaw affects only the pivot offset here, because both rotation bytes written below are
        // zero.
        byte b = TMath.rotToByte(yaw);
        updateOffset(b);

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.a(uuid);
        byteBuf.d(BuiltInRegistries.h.a(EntityTypes.c));
        byteBuf.writeDouble(location.getX() + lastOffset.getX());
        // The -0.375 on Y matches updatePosition, so spawn and teleport place the entity at the
        // same height for the same location.
        byteBuf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        byteBuf.writeDouble(location.getZ() + lastOffset.getZ());
        byteBuf.writeByte(0);
        byteBuf.writeByte(0);
        byteBuf.writeInt(0);
        byteBuf.writeShort(0);
        byteBuf.writeShort(0);
        byteBuf.writeShort(0);

        return new PacketPlayOutSpawnEntity(byteBuf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        // Unlike FakeArmorStand.updateMeta there is no dirty check, so both items go into every
        // metadata packet.
        NetworkUtils.pack(List.of(commonDataItem, cloudRadius), byteBuf);
        return new PacketPlayOutEntityMetadata(byteBuf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte b = TMath.rotToByte(yaw);
        // Null means nothing changed; the comparison uses the byte yaw, so a yaw change smaller
        // than one byte step sends nothing, and callers must skip a null packet.
        if (TMath.isSimilar(location, vector) && lastYaw == b)
            return null;

        updateOffset(b);

        // The location Vector is overwritten in place, so the object returned by getLocation
        // reflects the new position.
        location.zero().add(vector);

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.writeDouble(location.getX() + lastOffset.getX());
        byteBuf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        byteBuf.writeDouble(location.getZ() + lastOffset.getZ());
        byteBuf.writeByte(0);
        byteBuf.writeByte(0);
        byteBuf.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(byteBuf);
    }

    public PacketPlayOutMount addPassengers(int... entities) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.a(entities);

        return new PacketPlayOutMount(byteBuf);
    }

    private void updateOffset(byte b) {
        // A null lastOffset forces the first computation. After that the offset is recomputed when
        // the byte yaw changes, and by setDisplay and setSmall.
        if (lastYaw == b && lastOffset != null)
            return;
        lastYaw = b;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(b));
    }

    public int getEntityId() {
        return this.entityId;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * Returns the live field, not a copy; changing it moves the base of later packets without
     * sending anything and also changes what updatePosition compares against.
     */
    public Vector getLocation() {
        return this.location;
    }

    /**
     * Before the first spawn or updatePosition there is no cached offset to refresh; updateOffset
     * computes it with the new slot later.
     */
    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
