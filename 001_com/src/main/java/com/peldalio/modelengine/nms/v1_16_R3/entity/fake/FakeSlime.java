/*
 * Builds raw client packets for a slime that exists only on the client. It takes its id from the
 * shared entity counter and a random UUID, and keeps a position and three metadata items. Each
 * packet method fills a fresh buffer from NetworkUtils and wraps it in the matching packet type,
 * so spawn, meta, leash, mount and teleport packets can be made in any order and sent by the
 * caller. The position methods compare against the stored location and return null when nothing
 * moved, so callers must handle a null packet.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.PacketPlayOutAttachEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.util.Vector;

public class FakeSlime {

    /**
     * Taken from the counter shared through ModelEngineAPI's entity handler, so it does not repeat
     * ids drawn from that same counter.
     */
    private final int entityId;
    private final UUID uuid;
    /**
     * Last position set or sent. The update methods compare against it and overwrite it in place,
     * and getLocation hands out this same object.
     */
    private final Vector location = new Vector();

    /**
     * Set after a calibrated move sends a shifted position. The next unchanged call clears it and
     * resends the stored location once.
     */
    private boolean sendCancelPacket;

    /*
     * Metadata fields
     * */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    /*
     * Initialization
     * */
    public FakeSlime(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // meta() packs all three items together, in this order. The size item holds 0 until
        // setSize is called.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    /*
     * Entity methods
     * */
    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public void setSize(int size) {
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    /*
     * Packets
     * */
    public PacketPlayOutSpawnEntityLiving spawn() {
        var byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.a(uuid);
        byteBuf.d(IRegistry.ENTITY_TYPE.a(EntityTypes.SLIME));
        byteBuf.writeDouble(location.getX());
        byteBuf.writeDouble(location.getY());
        byteBuf.writeDouble(location.getZ());
        byteBuf.writeByte(0);                           // Rotation
        byteBuf.writeByte(0);                           // Rotation
        byteBuf.writeByte(0);                           // Head rotation
        byteBuf.writeShort(0);                          // VelX
        byteBuf.writeShort(0);                          // VelY
        byteBuf.writeShort(0);                          // VelZ
        return NetworkUtils.writeData(new PacketPlayOutSpawnEntityLiving(), byteBuf);
    }
    public PacketPlayOutEntityMetadata meta() {
        var byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        NetworkUtils.packMeta(List.of(commonDataItem, airTickDataItem, sizeDataItem), byteBuf);
        return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), byteBuf);
    }

    public PacketPlayOutAttachEntity leash(int leashedEntityId) {
        var byteBuf = NetworkUtils.createByteBuf();
        // Unlike the other packets, the ids here are written with writeInt rather than d.
        byteBuf.writeInt(entityId);
        byteBuf.writeInt(leashedEntityId);
        return NetworkUtils.writeData(new PacketPlayOutAttachEntity(), byteBuf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        if (TMath.isSimilar(location, vector))
            return null;

        // Copies the coordinates into the held vector rather than keeping the caller's object, so
        // later changes to that vector do not move the stored location.
        location.zero().add(vector);
        return createTeleportPacket(vector.getX(), vector.getY(), vector.getZ());
    }

    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector vector) {
        if (TMath.isSimilar(location, vector)) {

            /*
             * After an extrapolated move, send the actual location once
             * so the client snaps back to it.
             * */
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            } else {
                return null;
            }

        }

        sendCancelPacket = true;
        // Copy of the previous position, taken before location is overwritten, as the start point
        // for the lerp.
        var last = location.clone();

        location.zero().add(vector);

        // The packet carries TMath.lerp from the old to the new position with factor 3, while
        // location holds the real target. The flag set above makes the next unchanged call send
        // location itself.
        vector = TMath.lerp(last, vector, 3);

        return createTeleportPacket(vector.getX(), vector.getY(), vector.getZ());
    }

    public PacketPlayOutMount addPassenger(int passengerId) {
        var byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        // A passenger count of one, followed by that single id.
        byteBuf.d(1);
        byteBuf.d(passengerId);
        return NetworkUtils.writeData(new PacketPlayOutMount(), byteBuf);
    }

    /*
     * Misc
     * */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        var byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.writeDouble(x);
        byteBuf.writeDouble(y);
        byteBuf.writeDouble(z);
        // Rotation and the ground flag are constants, so teleports from this class never change
        // facing.
        byteBuf.writeByte(0);                           // Rotation
        byteBuf.writeByte(0);                           // Rotation
        byteBuf.writeBoolean(false);                    // isOnGround
        return NetworkUtils.writeData(new PacketPlayOutEntityTeleport(), byteBuf);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Vector getLocation() {
        return location;
    }

}
