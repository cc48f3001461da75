/*
 * Builds outgoing packets for an area effect cloud that exists only on clients: spawn, metadata,
 * teleport and mount. The cloud keeps a base location plus a pivot offset taken from its display
 * slot and size at the current yaw. That offset is cached per byte-packed yaw. Every position it
 * sends is location plus offset, lowered by 0.375. The offset is first computed by spawn or
 * updatePosition, so setDisplay and setSmall only refresh it once one of those has run.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.IRegistry;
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
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        // The id comes from the handler's shared counter through incrementAndGet, so each instance
        // gets a number no earlier instance from that counter had.
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        // 32 is bit 5 of the common byte, the same bit FakeArmorStand toggles for invisibility;
        // the radius starts at 0.
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        this.cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // The yaw only selects the pivot offset here; the spawn packet itself writes 0 for yaw.
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);

        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        serializer.a(uuid);
        serializer.d(IRegistry.Y.getId(EntityTypes.b));
        serializer.writeDouble(location.getX() + lastOffset.getX());
        // Every y sent for this cloud, in spawn and updatePosition alike, is lowered by the same
        // 0.375.
        serializer.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        serializer.writeDouble(location.getZ() + lastOffset.getZ());
        serializer.writeByte(0); // pitch
        serializer.writeByte(0); // yaw
        serializer.writeInt(0); // data
        serializer.writeShort((short) 0);
        serializer.writeShort((short) 0);
        serializer.writeShort((short) 0);

        return new PacketPlayOutSpawnEntity(serializer);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        DataWatcher.a(List.of(commonDataItem, cloudRadius), serializer);

        return new PacketPlayOutEntityMetadata(serializer);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        // A teleport is built only when the new location is not TMath.isSimilar to the stored one
        // or the byte yaw differs; otherwise null is returned and callers must skip sending.
        if (!TMath.isSimilar(location, vector) || lastYaw != byteYaw) {
            updateOffset(byteYaw);
            // zero().add copies the components into the cloud's own vector instead of keeping the
            // caller's reference.
            location.zero().add(vector);

            PacketDataSerializer serializer = NetworkUtils.createByteBuf();

            serializer.d(entityId);
            serializer.writeDouble(location.getX() + lastOffset.getX());
            serializer.writeDouble(location.getY() + lastOffset.getY() + -0.375);
            serializer.writeDouble(location.getZ() + lastOffset.getZ());
            serializer.writeByte(0);
            serializer.writeByte(0);
            serializer.writeBoolean(false);

            return new PacketPlayOutEntityTeleport(serializer);
        } else return null;
    }

    /**
     * Builds a mount packet that seats the given entity ids on this cloud.
     */
    public PacketPlayOutMount addPassengers(int... ids) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        serializer.a(ids);

        return new PacketPlayOutMount(serializer);
    }

    private void updateOffset(byte yaw) {
        // The null check forces the first computation even when the yaw byte equals lastYaw's
        // default of 0; afterwards an unchanged yaw reuses the cached offset.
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

    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // Before the first spawn or update there is no offset to refresh; the new slot is used
        // when updateOffset first runs.
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setSmall(boolean isSmall) {
        this.isSmall = isSmall;
        // Size changes the pivot, so an existing offset is recomputed at the stored yaw.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(this.isSmall, TMath.byteToRot(lastYaw));
    }
}
