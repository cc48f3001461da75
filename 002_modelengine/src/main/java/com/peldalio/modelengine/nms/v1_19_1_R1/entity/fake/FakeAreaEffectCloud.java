/*
 * Describes a packet-only entity with a counter-issued id and a random UUID, and builds the spawn,
 * metadata, teleport and mount packets a caller sends to clients. The position put on the wire is
 * location plus a pivot offset, lowered by 0.375; the offset comes from the display slot, the
 * small flag and the yaw. lastYaw and lastOffset cache that offset: spawn or updatePosition fills
 * them, and setDisplay and setSmall refresh them. The yaw only shifts the offset, since the
 * rotation bytes in both packets stay zero.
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

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    @Getter
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        // Ids come from the shared entity counter, so they do not collide with ids that other
        // fakes draw from it.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();

        location.setX(x).setY(y).setZ(z);

        // 0x20 is the invisible flag
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        // Both items are fixed after construction, and meta() always sends the two of them.
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // Must come before the writes below, because lastOffset is null until updateOffset first
        // runs.
        updateOffset(TMath.rotToByte(yaw));

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.X.a(EntityTypes.c));
        spawn.writeDouble(location.getX() + lastOffset.getX());
        // Example: location y 64 with an offset y of 0.5 is sent as 64.125.
        spawn.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        spawn.writeDouble(location.getZ() + lastOffset.getZ());
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawn);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        DataWatcher.a(List.of(commonDataItem, cloudRadius), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Returns null, so nothing is sent, when the position is similar per TMath.isSimilar and
        // the yaw byte is unchanged. Yaw changes that map to the same byte do not count.
        if (TMath.isSimilar(location, vector) && lastYaw == byteYaw)
            return null;

        updateOffset(byteYaw);
        // Copies the components into the final location instead of keeping the caller's Vector, so
        // later changes to that vector do not move this entity.
        location.zero().add(vector);

        PacketDataSerializer pos = NetworkUtils.createByteBuf();
        pos.d(entityId);
        pos.writeDouble(location.getX() + lastOffset.getX());
        pos.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        pos.writeDouble(location.getZ() + lastOffset.getZ());
        pos.writeByte(0);
        pos.writeByte(0);
        pos.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(pos);
    }

    /**
     * Takes any number of passenger ids, and all of them go into one packet.
     */
    public PacketPlayOutMount addPassengers(int... id) {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(entityId);
        mount.a(id);

        return new PacketPlayOutMount(mount);
    }

    /**
     * The offset is recomputed when the yaw byte changes or none exists yet. setDisplay and
     * setSmall recompute it for the current yaw byte.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // Skipped while no offset exists; in that case the next updateOffset call computes it with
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
