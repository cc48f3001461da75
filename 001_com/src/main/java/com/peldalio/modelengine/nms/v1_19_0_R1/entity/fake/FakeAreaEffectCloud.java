/*
 * Builds spawn, metadata, teleport and mount packets for an entity of registry type EntityTypes.c
 * that exists only in the packets built here. The position it sends is the stored location plus a
 * pivot offset, lowered by 0.375. The display slot and size flag choose that offset for the
 * current yaw byte. updateOffset caches the offset per yaw byte, and setDisplay and setSmall
 * refresh it once it exists.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
    /**
     * Yaw byte and pivot offset from the last updateOffset; lastOffset stays null until the first
     * spawn or position update.
     */
    private byte lastYaw;
    private Vector lastOffset;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        // Each instance takes the next value of the entity handler's counter.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // 32 is 0x20, bit 5 of the common byte, the same bit that FakeArmorStand.setInvisible
        // switches. The radius item starts at 0.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // updateOffset must run first: on the first spawn lastOffset is still null, and the
        // coordinate lines below would fail.
        updateOffset(TMath.rotToByte(yaw));
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(IRegistry.X.a(EntityTypes.c));
        buf.writeDouble(location.getX() + lastOffset.getX());
        buf.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        // Both rotation bytes are written as 0, so here the yaw argument only chooses the pivot
        // offset.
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
        DataWatcher.a(List.of(
                commonDataItem,
                cloudRadius
        ), buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector location) {
        return updatePosition(0, location);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector location) {
        byte newYaw = TMath.rotToByte(yaw);
        // Returns null when the position is similar and the yaw byte is unchanged; callers must
        // skip sending in that case.
        if (TMath.isSimilar(this.location, location) && lastYaw == newYaw) {
            return null;
        }
        updateOffset(newYaw);

        // Copies the coordinates into the held vector instead of keeping the caller's, so later
        // changes to the argument don't move this entity.
        this.location.zero().add(location);
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(this.location.getX() + lastOffset.getX());
        buf.writeDouble(this.location.getY() + lastOffset.getY() + -0.375);
        buf.writeDouble(this.location.getZ() + lastOffset.getZ());
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buf);
    }

    public PacketPlayOutMount addPassengers(int... ids) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(ids);
        return new PacketPlayOutMount(buf);
    }

    private void updateOffset(byte newYaw) {
        // Recomputes only when the yaw byte changes or no offset exists yet. A yaw change too
        // small to alter the byte reuses the cached offset.
        if (lastYaw == newYaw && lastOffset != null) {
            return;
        }
        lastYaw = newYaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(newYaw));
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the live internal vector. Changing it moves the entity without any packet and
     * affects the next similarity check.
     */
    public Vector getLocation() {
        return location;
    }

    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }

    /**
     * lastOffset, once computed, is recomputed here for the new slot at the current yaw byte.
     */
    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        if (lastOffset != null) {
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        }
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setSmall(boolean small) {
        // Unlike the armor stand's setter, this recomputes even when the flag is unchanged.
        // Nothing is sent until the next spawn or teleport.
        isSmall = small;
        if (lastOffset != null) {
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        }
    }
}
