/*
 * Builds client-bound packets for an entity that exists only in packets, keeping its id, a random
 * UUID, a cached position and three metadata items. spawn writes the id, UUID, type and position
 * with the remaining fields zeroed, and meta sends all three metadata items. leash and
 * addPassenger link this id to another entity id. Both position updaters compare the target with
 * the cached location and return null when they are similar, so callers must handle a null packet.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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

    private final int entityId;
    private final UUID uuid;
    /**
     * Cached last target position, mutated in place rather than replaced, so a reference taken
     * from getLocation stays current.
     */
    private final Vector location = new Vector();
    /**
     * Set after a calibrated move and cleared once the exact cached position has been resent.
     */
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        // Each construction takes the next value from the handler's shared counter, so ids don't
        // repeat among entities that draw from it.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Invisible flag
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    /**
     * Changes only the stored item; clients see the new size in the next meta() packet.
     */
    public void setSize(int size) {
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();

        // Fields must be written in the order the PacketPlayOutSpawnEntity constructor reads them
        // back from the buffer.
        buf.d(entityId);
        buf.a(uuid);

        buf.d(BuiltInRegistries.h.a(EntityTypes.aL));
        buf.writeDouble(location.getX());
        buf.writeDouble(location.getY());
        buf.writeDouble(location.getZ());

        // The trailing bytes, int and shorts fill every remaining spawn field with zero.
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

        // All three items are packed on every call, whether or not they changed.
        NetworkUtils.pack(List.of(commonDataItem, airTickDataItem, sizeDataItem), buf);

        return new PacketPlayOutEntityMetadata(buf);
    }

    public PacketPlayOutAttachEntity leash(int holdingEntityId) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.writeInt(entityId);
        buf.writeInt(holdingEntityId);

        return new PacketPlayOutAttachEntity(buf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector newLocation) {
        if (TMath.isSimilar(location, newLocation))
            return null;

        // Copies the values into the cached vector instead of keeping the caller's reference, so
        // later changes to newLocation don't move the cache.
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

        // Lazy animator compensator
        sendCancelPacket = true;
        // The previous position must be cloned before the cache is overwritten, because lerp still
        // needs it.
        Vector old = location.clone();
        location.zero().add(newLocation);
        // The cache holds the real target while the packet carries the lerped point, so the later
        // cancel packet can send the exact target.
        newLocation = TMath.lerp(old, newLocation, 3);

        return createTeleportPacket(newLocation.getX(), newLocation.getY(), newLocation.getZ());
    }

    /**
     * The parameter shadows the field: this.entityId is the vehicle, and the argument is its
     * single passenger, which is why the count is 1.
     */
    public PacketPlayOutMount addPassenger(int entityId) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(this.entityId);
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

        buf.writeByte(0); // yaw
        buf.writeByte(0); // pitch
        buf.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buf);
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
