/*
 * Builds raw packets for an entity that lives only on clients. Each instance takes a new id from
 * the shared entity counter and a random UUID, and every packet is keyed by that id. Sent
 * positions are the stored location plus a pivot offset from the display slot, size and yaw byte,
 * shifted down 0.375 on Y; the offset is cached per yaw byte and first computed by spawn or
 * updatePosition. updatePosition returns null when nothing changed, so callers must skip a null
 * packet.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
    @Getter
    private final int entityId;
    @Getter
    private final UUID uuid;
    @Getter
    private final Vector location = new Vector();
    /**
     * Together with lastOffset, forms the offset cache; lastOffset stays null until the first
     * updateOffset call.
     */
    private byte lastYaw;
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

        this.location.setX(x).setY(y).setZ(z);

        // 0x20 is bit 5, the same bit FakeArmorStand.setInvisible toggles in its copy of this
        // byte.
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        this.cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0F);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return this.spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // Must run before the position is written, because lastOffset is null until the first
        // updateOffset call.
        this.updateOffset(TMath.rotToByte(yaw));

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        buf.a(this.uuid);
        buf.c(BuiltInRegistries.g.a(EntityTypes.c));
        buf.a(this.location.getX() + this.lastOffset.getX());
        // The same -0.375 Y shift appears in updatePosition, so spawn and teleport put the entity
        // at one height.
        buf.a(this.location.getY() + this.lastOffset.getY() + -0.375);
        buf.a(this.location.getZ() + this.lastOffset.getZ());
        // Everything written after the position is a constant zero, so the yaw argument only
        // chooses the offset and is never sent.
        buf.k(0);
        buf.k(0);
        buf.p(0);
        buf.l(0);
        buf.l(0);
        buf.l(0);

        return new PacketPlayOutSpawnEntity(buf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        // Both items are always sent, changed or not.
        NetworkUtils.pack(List.of(this.commonDataItem, this.cloudRadius), buf);

        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return this.updatePosition(0, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte rotToByte = TMath.rotToByte(yaw);
        // Returns null when TMath.isSimilar finds the position unchanged and the yaw byte is
        // equal; a new yaw byte alone is enough to send a teleport.
        if (TMath.isSimilar(this.location, vector) && this.lastYaw == rotToByte)
            return null;

        this.updateOffset(rotToByte);
        // Copies the components into the existing location object, so the Vector returned by
        // getLocation stays the same instance and the caller's vector is not kept.
        this.location.zero().add(vector);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        buf.a(this.location.getX() + this.lastOffset.getX());
        buf.a(this.location.getY() + this.lastOffset.getY() + -0.375);
        buf.a(this.location.getZ() + this.lastOffset.getZ());
        buf.k(0);
        buf.k(0);
        buf.a(false);

        return new PacketPlayOutEntityTeleport(buf);
    }

    public PacketPlayOutMount addPassengers(int... passengerId) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        buf.a(passengerId);

        return new PacketPlayOutMount(buf);
    }

    /**
     * Caches the offset per yaw byte; setDisplay and setSmall recompute it for the current yaw
     * byte. The null check forces the first computation even at yaw byte 0.
     */
    private void updateOffset(byte yaw) {
        if (this.lastYaw == yaw && this.lastOffset != null)
            return;
        this.lastYaw = yaw;
        this.lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(yaw));
    }

    /**
     * Before any spawn or position update, this only stores the slot; the first updateOffset then
     * uses it.
     */
    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        if (this.lastOffset != null)
            this.lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(this.lastYaw));
    }

    public void setSmall(boolean small) {
        this.isSmall = small;
        if (this.lastOffset != null)
            this.lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(this.lastYaw));
    }
}
