/*
 * Builds the client-side packets for an entity that has no server-side counterpart: spawn,
 * metadata, leash, mount and teleport. The id comes from the shared entity counter and the UUID is
 * random. The position is kept in one mutable vector that every move method compares against and
 * then overwrites. The calibrated move path keeps a one-shot flag between calls, so the order of
 * successive updates matters.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.util.Vector;

public class FakeSlime {

    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    /**
     * Set after each calibrated move and cleared once the follow-up exact-position teleport has
     * been produced.
     */
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        // Taking the id from the shared API counter keeps it from clashing with ids that other
        // code draws from the same counter.
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        this.location.setX(x).setY(y).setZ(z);

        // Each item pairs a data accessor with its starting value, and meta() sends all three
        // together.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        // Starts air ticks at the largest int value.
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public void setSize(int size) {
        // The first overload stores the value and the boolean overload flags the item.
        sizeDataItem.a(size);
        // Mark the item dirty so the new size is sent
        sizeDataItem.a(true);
    }
    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        // Writes the entity type as its numeric registry id.
        buf.d(IRegistry.X.a(EntityTypes.aG));
        buf.writeDouble(location.getX());
        buf.writeDouble(location.getY());
        buf.writeDouble(location.getZ());
        // Zeros fill every remaining spawn field, so only the id, UUID, type and position carry
        // values.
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
        // Serializes all three items every time, not just the dirty ones, so the full state goes
        // out in each metadata packet.
        DataWatcher.a(List.of(commonDataItem, airTickDataItem, sizeDataItem), buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutAttachEntity leash(int targetId) {
        PacketDataSerializer netty = NetworkUtils.createByteBuf();
        netty.writeInt(entityId);
        netty.writeInt(targetId);
        return new PacketPlayOutAttachEntity(netty);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector position) {
        // Cancel move
        if (TMath.isSimilar(location, position))
            return null;
        // Copies the coordinates into the field instead of keeping the caller's vector, so later
        // changes to the argument do not move this entity.
        location.zero().add(position);
        return createTeleportPacket(position.getX(), position.getY(), position.getZ());
    }

    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector position) {
        if (TMath.isSimilar(location, position)) {

            // If we get this, cancel a move once
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            }
            return null;
        }

        sendCancelPacket = true;

        // The clone keeps the old position for interpolation, because the next line overwrites the
        // field.
        Vector from = location.clone();
        location.zero().add(position);
        // The packet carries the point from TMath.lerp with factor 3 rather than the target
        // itself, while the field stores the true target that the follow-up teleport later sends.
        Vector lerp = TMath.lerp(from, position, 3);
        return createTeleportPacket(lerp.getX(), lerp.getY(), lerp.getZ());
    }

    public PacketPlayOutMount addPassenger(int entityId) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(this.entityId);
        // Writes the vehicle id, a passenger count of 1, and then the single passenger id.
        buf.d(1);
        buf.d(entityId);
        return new PacketPlayOutMount(buf);
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // Writes zero for both rotation bytes, so teleports never carry a rotation.
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeBoolean(false); // isOnGround
        return new PacketPlayOutEntityTeleport(buf);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Vector getLocation() {
        // Returns the live vector rather than a copy, so changing it changes what the next
        // similarity check compares against.
        return location;
    }
}
