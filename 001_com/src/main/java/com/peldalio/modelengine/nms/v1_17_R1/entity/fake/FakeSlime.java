/*
 * Builds client-side packets for a slime that the class represents only by an entity id, a UUID
 * and a position. Spawn, metadata, leash-attach, mount and teleport packets are each written by
 * hand into a NetworkUtils byte buffer. Spawn and meta use the current stored values. The two
 * update methods compare the new position with the stored location and then overwrite it. Callers
 * send the returned packets themselves, and both update methods return null when the position has
 * not changed.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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

    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        // The id is taken from the entity handler's shared counter, so each instance gets the next
        // value from that counter.
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        this.location.setX(x).setY(y).setZ(z);

        // The three metadata items start with fixed values, and only the size item can change
        // later, through setSize.
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public void setSize(int size) {
        // Changes the size item in place; clients see the new size only once meta() is called
        // again and its packet is sent.
        sizeDataItem.a(Integer.valueOf(size));
        sizeDataItem.a(true);
    }

    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.a(uuid);
        // The entity type is written as its registry id.
        serializer.d(IRegistry.Y.getId(EntityTypes.aD));
        serializer.writeDouble(location.getX());
        serializer.writeDouble(location.getY());
        serializer.writeDouble(location.getZ());
        // All fields after the coordinates are written as zero.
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
        // All three items are written on every call, not just changed ones, so each metadata
        // packet carries the full set.
        DataWatcher.a(List.of(commonDataItem, airTickDataItem, sizeDataItem), serializer);

        return new PacketPlayOutEntityMetadata(serializer);
    }

    public PacketPlayOutAttachEntity leash(int id) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        // This entity's id comes first and the target id second, both as plain ints.
        serializer.writeInt(entityId);
        serializer.writeInt(id);

        return new PacketPlayOutAttachEntity(serializer);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector position) {
        // TMath.isSimilar decides equality, so a move that it treats as similar returns null and
        // leaves the stored location unchanged.
        if (TMath.isSimilar(location, position))
            return null;

        // Copies the components instead of keeping the caller's vector, so later changes to that
        // vector do not move the slime.
        location.zero().add(position);

        return createTeleportPacket(position.getX(), position.getY(), position.getZ());
    }

    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector position) {
        if (TMath.isSimilar(location, position)) {
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            } else {
                return null;
            }
        }
        // The stored location becomes the exact target, but the packet carries TMath.lerp of the
        // old and new positions with factor 3.0. sendCancelPacket makes the first later call with
        // an unchanged position send one teleport to the exact stored location; after that,
        // unchanged calls return null again.
        sendCancelPacket = true;

        Vector previous = location.clone();
        location.zero().add(position);
        Vector lerped = TMath.lerp(previous, position, 3.0);

        return createTeleportPacket(lerped.getX(), lerped.getY(), lerped.getZ());
    }

    public PacketPlayOutMount addPassenger(int id) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        // A passenger count of 1 is followed by a single id, so the packet lists only that
        // passenger.
        serializer.d(1);
        serializer.d(id);

        return new PacketPlayOutMount(serializer);
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        // The bytes after the coordinates and the false flag are fixed, so only the position
        // varies between teleport packets.
        serializer.writeByte(0);
        serializer.writeByte(0);
        serializer.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(serializer);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Vector getLocation() {
        // Returns the stored vector itself, so changing it also changes what the update methods
        // compare against.
        return location;
    }
}
