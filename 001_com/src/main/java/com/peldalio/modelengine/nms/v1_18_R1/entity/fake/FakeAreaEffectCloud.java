/*
 * Builds raw client packets for an entity that exists only as packets: spawn, metadata, teleport
 * and mount. The position in spawn and teleport packets is the stored location plus a pivot offset
 * from the display slot and size, lowered by 0.375. The offset is cached for the last yaw byte and
 * filled by spawn or updatePosition, and setDisplay and setSmall refresh it only once it exists.
 * Yaw never reaches the rotation bytes; it only selects the offset.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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

    /**
     * Each instance takes a fresh value from the shared counter in the API's entity handler, so
     * two instances built through it get different ids.
     */
    private final int entityId;
    private final UUID uuid;
    /**
     * Holds the pivot point without offset; getLocation hands out this same mutable Vector, so
     * changing it also moves the base the similarity check in updatePosition compares against.
     */
    private final Vector location = new Vector();
    private byte lastYaw;
    /**
     * Stays null until spawn or updatePosition runs; lastYaw starts at 0, and the null check in
     * updateOffset still forces the first computation at yaw 0.
     */
    private Vector lastOffset;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        // 0x20 sets bit 5 of the common data byte, the same bit FakeArmorStand.setInvisible
        // toggles; the radius item starts at 0.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        updateOffset(TMath.rotToByte(yaw));
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(IRegistry.Z.a(EntityTypes.b));
        buf.writeDouble(location.getX() + lastOffset.getX());
        // Example: location y 10 and offset y 1.5 give a sent y of 11.125; updatePosition applies
        // the same 0.375 drop.
        buf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        // Both rotation bytes are 0 whatever the yaw.
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeInt(0);
        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);
        return new PacketPlayOutSpawnEntity(buf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        // Both items are written on every call, with no filtering by changed state.
        DataWatcher.a(List.of(commonDataItem, cloudRadius), buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte byteRot = TMath.rotToByte(yaw);
        // Returns null when nothing changed, so callers must skip sending; since yaw is compared
        // as a byte, turns too small to change rotToByte's result count as no change.
        if (TMath.isSimilar(location, vector) && lastYaw == byteRot)
            return null;

        updateOffset(byteRot);
        // The offset is refreshed before the location is replaced; zero().add copies the
        // components, so later changes to the caller's vector do not move this entity.
        location.zero().add(vector);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(location.getX() + lastOffset.getX());
        buf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buf);
    }

    public PacketPlayOutMount addPassengers(int... entityIds) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(entityIds);
        return new PacketPlayOutMount(buf);
    }

    private void updateOffset(byte yaw) {
        // The offset is recomputed on a yaw change or first use. setDisplay and setSmall refresh it
        // for the current yaw.
        if (lastYaw != yaw || lastOffset == null) {
            lastYaw = yaw;
            lastOffset = display.getPivotOffset(isSmall,  TMath.byteToRot(yaw));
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

    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // Before the first spawn there is no offset to refresh; the first updateOffset call picks
        // up the new slot.
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
