/*
 * Builds the raw packets for a client-only area effect cloud that exists only as packet data on
 * the client, with an entity id taken from the shared counter and a random UUID. spawn must run
 * before updatePosition or a shown position is read, because it fills the cached pivot offset from
 * the display slot and yaw. Each sent position is the base location plus that offset, lowered by
 * 0.375 on Y. meta sends the two fixed data items, and addPassengers mounts other entities on the
 * cloud.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.util.Vector;

@SuppressWarnings("deprecation")
public class FakeAreaEffectCloud {

    private final int entityId;
    private final UUID uuid;

    /**
     * Holds only the base location, without the pivot offset. It is updated in place, so the
     * reference from getLocation follows later moves.
     */
    private final Vector location = new Vector();
    /**
     * lastYaw is the last yaw byte used for the offset, and lastOffset is the offset computed from
     * it. lastOffset stays null until updateOffset first runs.
     */
    private byte lastYaw;
    private Vector lastOffset;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        // Basic
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Data
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        // The cloud radius starts at 0 and no method changes it.
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    /**
     * The offset has to be computed before the position is written, because lastOffset is null
     * before the first call. For example, with a base Y of 64 and an offset Y of 0.5, the packet
     * carries Y 64.125. Both rotation bytes and all velocity fields are sent as zero, so yaw only
     * affects the offset.
     */
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte lookDir = TMath.rotToByte(yaw);
        updateOffset(lookDir);

        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        buffer.a(uuid);
        buffer.d(BuiltInRegistries.h.a(EntityTypes.c));
        buffer.writeDouble(location.getX() + lastOffset.getX());
        buffer.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buffer.writeDouble(location.getZ() + lastOffset.getZ());
        buffer.writeByte(0);
        buffer.writeByte(0);
        buffer.writeInt(0);
        buffer.writeShort(0);
        buffer.writeShort(0);
        buffer.writeShort(0);
        return new PacketPlayOutSpawnEntity(buffer);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        // Both items are always sent, whether or not they changed.
        NetworkUtils.pack(List.of(commonDataItem, cloudRadius), buffer);
        return new PacketPlayOutEntityMetadata(buffer);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    /**
     * Returns null when the position is within TMath.isSimilar of the stored one and the yaw byte
     * is unchanged, so callers must handle null. The yaw byte only moves the pivot offset. The
     * teleport packet itself carries zero rotation.
     */
    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte lookDir = TMath.rotToByte(yaw);

        if (TMath.isSimilar(location, vector) && lastYaw == lookDir)
            return null;

        updateOffset(lookDir);

        // Zeroes the base location and then adds the new vector, which copies it into the existing
        // object.
        location.zero().add(vector);
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        buffer.writeDouble(location.getX() + lastOffset.getX());
        buffer.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buffer.writeDouble(location.getZ() + lastOffset.getZ());
        buffer.writeByte(0);
        buffer.writeByte(0);
        buffer.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buffer);
    }

    public PacketPlayOutMount addPassengers(int... entityIds) {
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        // The ids are passed on in the order given.
        buffer.a(entityIds);
        return new PacketPlayOutMount(buffer);
    }

    /**
     * Recomputes only when the yaw byte changed or no offset exists yet. Yaws that round to the
     * same byte reuse the cached offset.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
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
    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }
    /**
     * Recomputes the offset only if one already exists. Otherwise the next updateOffset picks up
     * the new slot.
     */
    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
    public boolean isSmall() {
        return isSmall;
    }
    /**
     * Refreshes a cached offset in the same way as setDisplay, since the pivot depends on size as
     * well as slot.
     */
    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
