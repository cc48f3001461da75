/*
 * Builds client-bound packets for an entity known only through packets, writing spawn, metadata,
 * leash, mount and teleport packets by hand into a fresh NetworkUtils serializer, in the field
 * order each packet constructor reads. An instance keeps its id, random UUID, last sent position
 * and the three metadata items that meta() sends, and setSize changes the size item between calls.
 * The position methods compare against the stored location and return null when there is nothing
 * to send, so callers must handle a null packet.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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

    private static final byte flags = 1 << 5;
    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    /**
     * Set by updatePositionCalibrated after an interpolated teleport, so the next call at the same
     * spot sends one teleport to the exact stored location and clears the flag.
     */
    private boolean sendCancelPacket;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        // The id is the next value of the counter shared through the API's entity handler, not a
        // server entity id.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, flags);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public void setSize(int size) {
        // This only changes the stored metadata item; clients see the new size only after meta()
        // is called and its packet is sent.
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    public PacketPlayOutSpawnEntity spawn() {
        // Every field after the coordinates is written as zero: two bytes, one int and three
        // shorts.
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.a(uuid);
        serializer.d(IRegistry.Z.a(EntityTypes.aD));
        serializer.writeDouble(location.getX());
        serializer.writeDouble(location.getY());
        serializer.writeDouble(location.getZ());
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
        DataWatcher.a(List.of(
                commonDataItem, airTickDataItem, sizeDataItem
        ), serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    public PacketPlayOutAttachEntity leash(int holderId) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        // Both ids are written with writeInt here, unlike the d calls used for ids in the other
        // packets.
        serializer.writeInt(entityId);
        serializer.writeInt(holderId);
        return new PacketPlayOutAttachEntity(serializer);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector newLocation) {
        // This returns null when the new position is similar to the stored one, so repeated calls
        // for an entity that has not moved send nothing.
        if (TMath.isSimilar(location, newLocation)) {
            return null;
        }
        // zero().add copies the coordinates, so the caller's vector is not kept and can be reused.
        location.zero().add(newLocation);
        return createTeleportPacket(newLocation.getX(), newLocation.getY(), newLocation.getZ());
    }

    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector newLocation) {
        if (TMath.isSimilar(location, newLocation)) {
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            }
            return null;
        }
        sendCancelPacket = true;

        Vector previousLocation = location.clone();
        location.zero().add(newLocation);
        // Example: with stored (0,0,0) and new (4,0,0), the location becomes (4,0,0) but the
        // packet uses TMath.lerp of the two with factor 3. The next call with (4,0,0) matches,
        // sees sendCancelPacket and teleports exactly to (4,0,0), and the call after that returns
        // null.
        Vector interpolatedLocation = TMath.lerp(previousLocation, newLocation, 3);

        return createTeleportPacket(interpolatedLocation.getX(), interpolatedLocation.getY(), interpolatedLocation.getZ());
    }

    public PacketPlayOutMount addPassenger(int passengerId) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        // The 1 comes before the single passenger id written next.
        serializer.d(1);
        serializer.d(passengerId);
        return new PacketPlayOutMount(serializer);
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        // Two zero bytes and a false flag fill the fields after the coordinates.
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

    /**
     * This returns the stored vector itself, so changing it moves the baseline the update methods
     * compare against.
     */
    public Vector getLocation() {
        return location;
    }
}
