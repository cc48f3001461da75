/*
 * Builds raw packets for a client-only entity that has no server-side counterpart. It gets an id
 * from the shared entity counter and a random UUID. The position sent is location plus a pivot
 * offset from the display slot, cached per yaw byte, so spawn, updatePosition, setDisplay and
 * setSmall all share lastYaw and lastOffset. Callers send spawn, then meta, then teleports and
 * mounts.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
    /**
     * Stays null until the first spawn or moving updatePosition; the setters only refresh it once
     * it exists.
     */
    private Vector lastOffset;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Float> cloudRadius;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;
    @Getter
    private boolean isSmall;

    public FakeAreaEffectCloud(double x, double y, double z) {
        // Each construction takes the next value of the counter shared with the other fake
        // entities.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // common data
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);

        // cloud radius
        cloudRadius = new DataWatcher.Item<>(DataAccessors.CLOUD_RADIUS, 0f);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        // Must run before the writes below, which read lastOffset.
        updateOffset(TMath.rotToByte(yaw));
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.Z.a(EntityTypes.b));
        spawn.writeDouble(location.getX() + lastOffset.getX());
        spawn.writeDouble(location.getY() + lastOffset.getY() + -0.375); // lowered by 0.375
        spawn.writeDouble(location.getZ() + lastOffset.getZ());
        // Both rotation bytes are zero, so yaw reaches clients only through the pivot offset in
        // the position.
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
        // Sends both items on every call; this class keeps no dirty tracking.
        DataWatcher.a(List.of(
                commonDataItem,
                cloudRadius
        ), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }
    public PacketPlayOutEntityTeleport updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Returns null when the location is similar per TMath.isSimilar and the yaw byte is the
        // same, so callers must skip null.
        if (TMath.isSimilar(location, vector) && lastYaw == byteYaw)
            return null;

        updateOffset(byteYaw);
        // Overwrites the components of the same Vector, so a reference taken from getLocation
        // keeps tracking it.
        location.zero().add(vector);

        PacketDataSerializer pos = NetworkUtils.createByteBuf();
        pos.d(entityId);
        pos.writeDouble(location.getX() + lastOffset.getX());
        // Uses the same downward shift as spawn, so a teleport lands where the spawn placed the
        // entity.
        pos.writeDouble(location.getY() + lastOffset.getY() + -0.375);
        pos.writeDouble(location.getZ() + lastOffset.getZ());
        pos.writeByte(0);
        pos.writeByte(0);
        pos.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(pos);
    }

    public PacketPlayOutMount addPassengers(int... id) {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(entityId);
        // The passenger ids go out as the array given; an empty call sends a mount with no
        // passengers.
        mount.a(id);
        return new PacketPlayOutMount(mount);
    }

    /**
     * The offset is cached by yaw byte; setDisplay and setSmall recompute it for the current yaw
     * byte. lastOffset starts null, so the first call always computes, even at yaw 0.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        this.display = display;
        // An offset changed here reaches clients only with a later teleport that passes the
        // similarity check in updatePosition.
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }

    public void setSmall(boolean small) {
        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
    }
}
