/*
 * Builds client-bound spawn, metadata, teleport and mount packets for an entity that exists only
 * as packets. Its id comes from the shared entity counter and its UUID is random. Each sent
 * position is location plus a pivot offset cached per yaw byte, with VANILLA_OFFSET added to Y.
 * spawn and updatePosition refresh that offset through updateOffset before they use it. setDisplay
 * and setSmall refresh it only after one of those two has run.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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

    // Vertical correction applied to the cloud's sent position
    private static final double VANILLA_OFFSET = -0.375;

    @Getter private final int entityId;
    @Getter private final UUID uuid;
    @Getter private final Vector location = new Vector();
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;
    @Getter private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    @Getter private boolean isSmall;

    /**
     * lastYaw starts at 0 and lastOffset starts as null. The null check in updateOffset makes the
     * first call compute an offset even for yaw byte 0.
     */
    private byte lastYaw;
    private Vector lastOffset;


    public FakeAreaEffectCloud(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        // 32 sets bit 5 of the shared flags byte, the same bit FakeArmorStand.setInvisible
        // toggles, so the cloud starts with that flag on. The radius item starts at 0.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0F);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    /**
     * The yaw only chooses the pivot offset, and both rotation bytes in the packet are written as
     * 0. Example: a location y of 10.0 with an offset y of 0.5 is sent as 10.0 + 0.5 - 0.375 =
     * 10.125.
     */
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.a(uuid);
        serializer.d(IRegistry.W.a(EntityTypes.b));
        serializer.writeDouble(location.getX() + lastOffset.getX());
        serializer.writeDouble(location.getY() + lastOffset.getY() + VANILLA_OFFSET);
        serializer.writeDouble(location.getZ() + lastOffset.getZ());
        serializer.writeByte(0);
        serializer.writeByte(0);
        serializer.writeInt(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        return new PacketPlayOutSpawnEntity(serializer);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        DataWatcher.a(List.of(commonDataItem, cloudRadius), serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte newYaw = TMath.rotToByte(yaw);
        // Returns null when neither the position nor the rounded yaw byte changed, so callers must
        // skip sending. Because bytes are compared, a yaw change too small to alter the byte
        // triggers no packet.
        if (TMath.isSimilar(location, vector) && lastYaw == newYaw)
            return null;

        updateOffset(newYaw);
        // Copies the components into the kept location instead of holding on to the caller's
        // vector.
        location.zero().add(vector);

        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.writeDouble(location.getX() + lastOffset.getX());
        serializer.writeDouble(location.getY() + lastOffset.getY() + VANILLA_OFFSET);
        serializer.writeDouble(location.getZ() + lastOffset.getZ());
        // As in spawn, the yaw byte is written as 0. The last value is the on-ground flag.
        serializer.writeByte(0);
        serializer.writeByte(0);
        serializer.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(serializer);
    }


    public PacketPlayOutMount addPassengers(int... array) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.a(array);

        return new PacketPlayOutMount(serializer);
    }

    /**
     * The offset is cached per yaw byte. It is recomputed from the byte converted back to a
     * rotation when the byte changes or no offset is cached yet, and by setDisplay and setSmall.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw != yaw || lastOffset == null) {
            lastYaw = yaw;
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
        }
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // Before the first spawn or updatePosition there is no offset to refresh. updateOffset
        // computes it later, using the new slot.
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
