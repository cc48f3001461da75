/*
 * Builds client-bound packets for a fake entity that exists only as an id, a random UUID and a
 * tracked position; no server entity is created here. Each packet is written by hand into a fresh
 * buffer from NetworkUtils and passed to that packet type's buffer constructor. The location
 * vector is shared state: both update methods compare against it, overwrite it in place, and
 * return null when nothing moved, so callers must accept a null packet. The calibrated variant
 * also uses sendCancelPacket so that a single exact-position teleport follows a burst of movement.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
    private final Vector location = new Vector();
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        // The id comes from the entity handler's shared counter, so it stays distinct from other
        // ids drawn from that counter.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // The three metadata items are created once and reused by meta(), so whatever setSize
        // stores later is what meta() sends.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    /**
     * Changes only the stored item; clients see the new size only after a packet from meta() is
     * sent.
     */
    public void setSize(int size) {
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    /**
     * The write order must match what PacketPlayOutSpawnEntity reads from the buffer; reordering
     * or dropping a write shifts every later field. The position is read from the current
     * location.
     */
    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(entityId);
        byteBuf.a(uuid);
        byteBuf.c(BuiltInRegistries.h.a(EntityTypes.aL));

        byteBuf.a(location.getX());
        byteBuf.a(location.getY());
        byteBuf.a(location.getZ());

        byteBuf.k(0);
        byteBuf.k(0);
        byteBuf.p(0);

        byteBuf.l(0);
        byteBuf.l(0);
        byteBuf.l(0);

        return new PacketPlayOutSpawnEntity(byteBuf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(entityId);

        NetworkUtils.pack(List.of(commonDataItem, airTickDataItem, sizeDataItem), byteBuf);
        return new PacketPlayOutEntityMetadata(byteBuf);
    }

    /**
     * The first id written is this entity and the second is the vehicle argument.
     */
    public PacketPlayOutAttachEntity leash(int vehicle) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.p(entityId);
        byteBuf.p(vehicle);

        return new PacketPlayOutAttachEntity(byteBuf);
    }

    /**
     * Returns null when TMath.isSimilar finds no change. Otherwise the location is copied into the
     * existing vector (zero then add), so the object returned by getLocation stays current, and
     * the teleport carries the exact target.
     */
    public PacketPlayOutEntityTeleport updatePosition(Vector loc) {
        if (TMath.isSimilar(location, loc))
            return null;

        location.zero().add(loc);
        return createTeleportPacket(loc.getX(), loc.getY(), loc.getZ());
    }

    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector loc) {
        if (TMath.isSimilar(location, loc)) {
            // Movement has stopped after at least one overshooting teleport, so the true position
            // is sent once and the flag is cleared; further idle calls return null.
            if (sendCancelPacket) {

                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            }

            return null;
        }

        // Arms the single corrective teleport for the first call that finds no movement.
        sendCancelPacket = true;
        // The old position is copied before location is overwritten because the lerp below needs
        // it.
        Vector prev = location.clone();
        location.zero().add(loc);
        // Overshoots the target; the exact location is resent once movement stops
        loc = TMath.lerp(prev, loc, 3.0);

        return createTeleportPacket(loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Builds a mount packet with this entity as the vehicle and only the given id as its
     * passenger.
     */
    public PacketPlayOutMount addPassenger(int id) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(entityId);
        byteBuf.c(1);
        byteBuf.c(id);

        return new PacketPlayOutMount(byteBuf);
    }

    /**
     * Shared by both update methods; the fields written after the position are fixed constants, so
     * only the position varies.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(entityId);

        byteBuf.a(x);
        byteBuf.a(y);
        byteBuf.a(z);

        byteBuf.k(0);
        byteBuf.k(0);
        byteBuf.a(false);

        return new PacketPlayOutEntityTeleport(byteBuf);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the live vector, not a copy; changing it alters what the next update compares
     * against.
     */
    public Vector getLocation() {
        return location;
    }
}
