/*
 * Keeps the id, position and cached pivot offset of an entity of type EntityTypes.c that exists
 * only in packets, and writes its spawn, metadata, teleport and mount packets by hand into byte
 * buffers. Each sent position is the stored location plus the pivot offset, lowered by 0.375 on Y.
 * The yaw passed in only selects the offset through updateOffset, and the packets themselves
 * always carry yaw 0. Offset changes from setDisplay or setSmall reach clients only through the
 * next spawn or a position update that is not skipped.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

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

    @Getter private final int entityId;
    @Getter private final UUID uuid;
    @Getter private final Vector location = new Vector();
    private byte lastYaw;
    /**
     * Null until the first spawn or position update, and setDisplay and setSmall leave it null
     * until then.
     */
    private Vector lastOffset;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;
    @Getter private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    @Getter private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        AtomicInteger entityCounter = ModelEngineAPI.getEntityHandler().getEntityCounter();
        // incrementAndGet is atomic, so instances made on different threads still get distinct ids
        // from the shared counter.
        this.entityId = entityCounter.incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Common flags: invisible by default
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        // Cloud radius: 0 by default
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0F);
    }

    /**
     * Sends nothing, so a later updatePosition with the same point finds no change and returns
     * null.
     */
    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(BuiltInRegistries.h.a(EntityTypes.c));
        buf.writeDouble(location.getX() + lastOffset.getX());
        // The 0.375 drop is repeated in updatePosition, so spawn and teleport place the entity at
        // the same height.
        buf.writeDouble(location.getY() + lastOffset.getY() + -0.375d);
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        buf.writeByte((byte) 0); // Pitch
        buf.writeByte((byte) 0); // Yaw
        buf.writeInt(0);
        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);
        return new PacketPlayOutSpawnEntity(buf);
    }

    /**
     * Both items are packed on every call, with no check for changes.
     */
    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        NetworkUtils.pack(List.of(commonDataItem, cloudRadius), buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector location) {
        return updatePosition(0, location);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector location) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Null means nothing to send, so callers must check for it.
        if(TMath.isSimilar(this.location, location) && lastYaw == byteYaw) {
            return null;
        }
        updateOffset(byteYaw);
        // Copies the components into the kept Vector, so later changes to the caller's object
        // don't move this entity.
        this.location.zero().add(location);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(this.location.getX() + lastOffset.getX());
        buf.writeDouble(this.location.getY() + lastOffset.getY() + -0.375d);
        buf.writeDouble(this.location.getZ() + lastOffset.getZ());
        buf.writeByte((byte) 0); // Yaw
        buf.writeByte((byte) 0); // Pitch
        buf.writeBoolean(false); // onGround
        return new PacketPlayOutEntityTeleport(buf);
    }

    public PacketPlayOutMount addPassengers(int... passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(passengers);
        return new PacketPlayOutMount(buf);
    }

    /**
     * The offset is cached by yaw byte. lastOffset starts null, so the first call always computes
     * it. After that it is recomputed when the byte changes, and by setDisplay and setSmall.
     */
    private void updateOffset(byte yaw) {
        if(lastYaw == yaw && lastOffset != null)
            return;
        lastYaw = yaw;
        lastOffset = display.getPivotOffset(this.isSmall, TMath.byteToRot(yaw));
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        // Builds no packet. If updatePosition is next called with the same point and yaw it still
        // returns null, so the new offset waits for a real move, turn or respawn.
        this.display = display;
        if(lastOffset != null)
            lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(lastYaw));
    }

    public void setSmall(boolean small) {
        this.isSmall = small;
        if(lastOffset != null)
            lastOffset = display.getPivotOffset(this.isSmall, TMath.byteToRot(lastYaw));
    }

}
