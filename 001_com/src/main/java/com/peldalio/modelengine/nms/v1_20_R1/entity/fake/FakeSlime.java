/*
 * Keeps the state of one client-side entity (an id from the shared entity counter, a random UUID,
 * a position and three metadata items) and builds protocol packets for it by writing fields into a
 * fresh byte buffer and passing it to each packet's buffer constructor. Nothing here sends
 * packets; callers deliver what spawn, meta, leash, addPassenger and the two position methods
 * return. The position methods compare against the stored location and return null when it has not
 * changed, so callers must handle a null packet.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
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

    /**
     * Each instance takes the next value of the shared counter, so ids from that counter are not
     * reused.
     */
    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    /**
     * Set when updatePositionCalibrated sends an interpolated point instead of the real one, so
     * the next unchanged update sends the exact position once.
     */
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        // Starts at 0 and changes only through setSize.
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    /**
     * Only the stored metadata item changes; clients see the new size only after meta() is called
     * and its packet is sent.
     */
    public void setSize(int size) {
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    /**
     * The writes must follow the order in which the packet's buffer constructor reads them: id,
     * UUID, registry id of EntityTypes.aL, position, then zeros for the remaining bytes, int and
     * shorts.
     */
    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer friendlyByteBuf = NetworkUtils.createByteBuf();
        friendlyByteBuf.d(entityId);
        friendlyByteBuf.a(uuid);
        friendlyByteBuf.d(BuiltInRegistries.h.a(EntityTypes.aL));
        friendlyByteBuf.writeDouble(location.getX());
        friendlyByteBuf.writeDouble(location.getY());
        friendlyByteBuf.writeDouble(location.getZ());
        friendlyByteBuf.writeByte(0);
        friendlyByteBuf.writeByte(0);
        friendlyByteBuf.writeInt(0);
        friendlyByteBuf.writeShort(0);
        friendlyByteBuf.writeShort(0);
        friendlyByteBuf.writeShort(0);

        return new PacketPlayOutSpawnEntity(friendlyByteBuf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer friendlyByteBuf = NetworkUtils.createByteBuf();
        friendlyByteBuf.d(entityId);
        // All three items are written on every call, not only the changed ones.
        NetworkUtils.pack(List.of(commonDataItem, airTickDataItem, sizeDataItem), friendlyByteBuf);

        return new PacketPlayOutEntityMetadata(friendlyByteBuf);
    }

    /**
     * This packet's buffer constructor reads both ids as fixed-size ints, so writeInt is used here
     * instead of d.
     */
    public PacketPlayOutAttachEntity leash(int id) {
        PacketDataSerializer friendlyByteBuf = NetworkUtils.createByteBuf();
        friendlyByteBuf.writeInt(entityId);
        friendlyByteBuf.writeInt(id);

        return new PacketPlayOutAttachEntity(friendlyByteBuf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        if (TMath.isSimilar(location, vector))
            return null;
        // zero().add copies the values into the owned vector rather than keeping the caller's
        // reference, so later changes to the argument do not move this entity.
        location.zero().add(vector);
        return createTeleportPacket(vector.getX(), vector.getY(), vector.getZ());

    }

    /**
     * Example: stored A, called with B → location becomes B, flag is set and the packet carries
     * TMath.lerp(A, B, 3); called with B again → the flag is cleared and exact B is sent; called
     * with B a third time → null.
     */
    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector vector) {
        if (TMath.isSimilar(location, vector)) {
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            } else
                return null;
        } else {
            sendCancelPacket = true;
            Vector previous = location.clone();
            location.zero().add(vector);

            Vector lerped = TMath.lerp(previous, vector, 3);
            return createTeleportPacket(lerped.getX(), lerped.getY(), lerped.getZ());
        }
    }

    public PacketPlayOutMount addPassenger(int id) {
        PacketDataSerializer friendlyByteBuf = NetworkUtils.createByteBuf();
        friendlyByteBuf.d(entityId);
        // Passenger count of 1, followed by that single passenger id.
        friendlyByteBuf.d(1);
        friendlyByteBuf.d(id);

        return new PacketPlayOutMount(friendlyByteBuf);
    }

    /**
     * Rotation bytes are zero and the on-ground flag is false in every teleport built here.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer friendlyByteBuf = NetworkUtils.createByteBuf();
        friendlyByteBuf.d(entityId);
        friendlyByteBuf.writeDouble(x);
        friendlyByteBuf.writeDouble(y);
        friendlyByteBuf.writeDouble(z);
        friendlyByteBuf.writeByte(0);
        friendlyByteBuf.writeByte(0);
        friendlyByteBuf.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(friendlyByteBuf);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the live internal vector, so changes made by the caller alter the position that
     * later similarity checks compare against.
     */
    public Vector getLocation() {
        return location;
    }
}
