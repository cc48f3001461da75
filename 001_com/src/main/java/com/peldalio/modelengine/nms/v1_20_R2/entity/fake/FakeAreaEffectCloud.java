/*
 * Builds raw client packets for an entity of type EntityTypes.c that exists only as those packets:
 * spawn, metadata, teleport and mount. Every sent position is the stored location plus a pivot
 * offset taken from the display slot, the small flag and the yaw, lowered by 0.375. The offset is
 * cached against the last yaw byte and dropped by setDisplay and setSmall, so the next spawn or
 * updatePosition recomputes it.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import java.util.ArrayList;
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

public class FakeAreaEffectCloud {

    /**
     * Taken from the shared entity counter with incrementAndGet, so each instance gets the next
     * value of that counter.
     */
    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();

    private byte lastYaw;
    /**
     * Null until the first spawn or updatePosition, and again after setDisplay or setSmall;
     * updateOffset treats null as stale.
     */
    private Vector lastOffset;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        this.location.setX(x).setY(y).setZ(z);

        // 32 sets only bit 5 of this byte, the same bit FakeArmorStand.setInvisible switches.
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        this.cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // Yaw is quantized to a byte first, so two yaws mapping to the same byte reuse the cached
        // offset.
        byte byteYaw = TMath.rotToByte(yaw);
        this.updateOffset(byteYaw);

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        byteBuf.a(this.uuid);
        byteBuf.c(BuiltInRegistries.h.a(EntityTypes.c));
        byteBuf.a(this.location.getX() + lastOffset.getX());
        // The same 0.375 drop is applied in updatePosition, so spawn and teleport positions agree.
        byteBuf.a(this.location.getY() + lastOffset.getY() - .375);
        byteBuf.a(this.location.getZ() + lastOffset.getZ());
        // The yaw itself is not written into this packet; it only selects the pivot offset.
        byteBuf.k(0);
        byteBuf.k(0);
        byteBuf.p(0);
        byteBuf.l(0);
        byteBuf.l(0);
        byteBuf.l(0);
        return new PacketPlayOutSpawnEntity(byteBuf);
    }

    /**
     * Always sends both items, with no check for changes.
     */
    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);

        List<DataWatcher.Item<?>> modifiedData = new ArrayList<>();
        modifiedData.add(this.commonDataItem);
        modifiedData.add(this.cloudRadius);

        NetworkUtils.pack(modifiedData, byteBuf);
        return new PacketPlayOutEntityMetadata(byteBuf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vec) {
        return this.updatePosition(0, vec);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Returns null when nothing moved and the yaw byte is unchanged; callers must skip sending
        // in that case.
        if (TMath.isSimilar(this.location, vector) && this.lastYaw == byteYaw)
            return null;

        this.updateOffset(byteYaw);
        // Copies the coordinates into the owned vector instead of keeping the caller's reference.
        this.location.zero().add(vector);

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        byteBuf.a(this.location.getX() + lastOffset.getX());
        byteBuf.a(this.location.getY() + lastOffset.getY() - .375);
        byteBuf.a(this.location.getZ() + lastOffset.getZ());
        byteBuf.k(0);
        byteBuf.k(0);
        byteBuf.a(false);
        return new PacketPlayOutEntityTeleport(byteBuf);
    }

    public PacketPlayOutMount addPassengers(int... entityIds) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        byteBuf.a(entityIds);
        return new PacketPlayOutMount(byteBuf);
    }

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

    /**
     * Returns the live vector: changing it shifts the base used by later packets and by the
     * similarity check in updatePosition.
     */
    public Vector getLocation() {
        return location;
    }

    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        this.lastOffset = null;
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setSmall(boolean small) {
        this.isSmall = small;
        this.lastOffset = null;
    }
}
