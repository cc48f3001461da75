/*
 * Builds raw packets for a client-side area effect cloud that is never added to the world. Each
 * packet method writes fields by hand into a buffer from NetworkUtils and wraps it in the packet
 * type. The sent position is the stored location plus a pivot offset from the display slot, the
 * small flag and the yaw, lowered by 0.375. The offset is cached by yaw byte, so spawn or
 * updatePosition must run before the offset exists.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.util.Vector;

public class FakeAreaEffectCloud {

    /**
     * Taken from the shared entity counter, so ids from both fake classes come from one sequence.
     */
    private final int entityId;
    private final UUID uuid;

    /**
     * Holds the unshifted position. The offset is added only when a packet is written.
     */
    private final Vector location = new Vector();
    private byte lastYaw;
    /**
     * Null until updateOffset first runs.
     */
    private Vector lastOffset;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    @Getter
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Bit 5 of the common flags byte (1 << 5 = 32) is set from the start, the same bit
        // FakeArmorStand.setInvisible toggles.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // Must run before the position is written, because lastOffset is read below and is null on
        // the first spawn.
        updateOffset(TMath.rotToByte(yaw));
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.ENTITY_TYPE.a(EntityTypes.AREA_EFFECT_CLOUD));
        spawn.writeDouble(location.getX() + lastOffset.getX());
        spawn.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        spawn.writeDouble(location.getZ() + lastOffset.getZ());
        // The yaw given is used only for the offset. The pitch and yaw bytes of the packet stay 0.
        spawn.writeByte(0);
        spawn.writeByte(0);
        // Zero object data followed by three zero velocity shorts.
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        return NetworkUtils.writeData(new PacketPlayOutSpawnEntity(), spawn);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        // Sends both items on every call. The cloud has no dirty tracking.
        NetworkUtils.packMeta(List.of(commonDataItem, cloudRadius), data);
        return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), data);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Returns null when the position and yaw byte are unchanged, so callers must skip null
        // packets.
        if (TMath.isSimilar(location, vector) && lastYaw == byteYaw)
            return null;
        updateOffset(byteYaw);
        // Overwrites the vector in place, so the object returned by getLocation keeps tracking the
        // current position.
        location.zero().add(vector);
        PacketDataSerializer pos = NetworkUtils.createByteBuf();
        pos.d(entityId);
        pos.writeDouble(location.getX() + lastOffset.getX());
        pos.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        pos.writeDouble(location.getZ() + lastOffset.getZ());
        pos.writeByte(0);
        pos.writeByte(0);
        // The on-ground flag is always false.
        pos.writeBoolean(false);
        return NetworkUtils.writeData(new PacketPlayOutEntityTeleport(), pos);
    }

    public PacketPlayOutMount addPassengers(int... id) {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(entityId);
        // Writes the passenger ids as a length-prefixed array. Calling it with no ids sends an
        // empty list.
        mount.a(id);
        return NetworkUtils.writeData(new PacketPlayOutMount(), mount);
    }

    /**
     * The offset is cached per yaw byte. setDisplay and setSmall recompute it for the current yaw
     * byte once it has been computed.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw == yaw && lastOffset != null)
            return;
        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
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

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // Before the first spawn or position update, nothing is recomputed. The new slot is picked
        // up when updateOffset first runs.
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
