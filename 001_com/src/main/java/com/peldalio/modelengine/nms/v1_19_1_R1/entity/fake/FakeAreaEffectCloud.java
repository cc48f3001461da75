/*
 * Builds the spawn, metadata, teleport and mount packets for a client-only area effect cloud that
 * exists only as a packet-side entity. Each instance takes the next id from the shared entity
 * counter and a random UUID. Every position sent is location plus a pivot offset, which comes from
 * the display slot, the size and the yaw byte, and is then lowered by 0.375. lastYaw and
 * lastOffset cache that offset between calls. setDisplay and setSmall refresh the cache only once
 * spawn or updatePosition has filled it.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;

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
    @Getter
    private final int entityId;
    @Getter
    private final UUID uuid;
    @Getter
    private final Vector location = new Vector();
    private byte lastYaw;
    private Vector lastOffset;

    /**
     * 0x20 is bit 5, the bit that FakeArmorStand.setInvisible toggles, and the radius starts at 0.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    @Getter
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float f) {
        byte rotation = TMath.rotToByte(f);
        updateOffset(rotation);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(IRegistry.X.a(EntityTypes.c));

        buf.writeDouble(location.getX() + lastOffset.getX());
        // The sent Y is location plus offset lowered by 0.375, and updatePosition applies the same
        // shift.
        buf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buf.writeDouble(location.getZ() + lastOffset.getZ());

        // The yaw only chooses the pivot offset; the cloud is always spawned and teleported with
        // zero rotation bytes.
        buf.writeByte((byte) 0);
        buf.writeByte((byte) 0);

        buf.writeInt(0);
        buf.writeShort((short) 0);
        buf.writeShort((short) 0);
        buf.writeShort((short) 0);

        return new PacketPlayOutSpawnEntity(buf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        DataWatcher.a(List.of(commonDataItem, cloudRadius), buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float f, Vector vector) {
        byte rotation = TMath.rotToByte(f);
        // Returns null when the position matches by TMath.isSimilar and the yaw byte is unchanged,
        // so callers must skip sending.
        if (TMath.isSimilar(location, vector) && lastYaw == rotation)
            return null;

        updateOffset(rotation);
        // location is overwritten in place with the vector's components, so the caller's Vector
        // object is not kept.
        location.zero().add(vector);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        buf.writeDouble(location.getX() + lastOffset.getX());
        buf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buf.writeDouble(location.getZ() + lastOffset.getZ());

        buf.writeByte((byte) 0);
        buf.writeByte((byte) 0);

        buf.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(buf);
    }

    public PacketPlayOutMount addPassengers(int... passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(passengers);

        return new PacketPlayOutMount(buf);
    }

    /**
     * Recomputes the offset only when the yaw byte changes or none is cached yet, so the first
     * spawn or move always fills it.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // While lastOffset is still null it stays null, and the next updateOffset computes it with
        // the new slot.
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
