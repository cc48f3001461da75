/*
 * Builds client-side packets for an entity that exists only in packets: spawn, metadata, leash,
 * mount and teleport. Each instance takes a fresh id from the shared entity counter and a random
 * UUID at construction, and every packet it builds carries that id. The stored location vector is
 * the shared state: both update methods compare against it, overwrite it, and return null when
 * there is nothing to send, so callers must handle a null packet. Size changes go into a metadata
 * item and reach clients only through the next meta() packet.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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

    /**
     * Set after updatePositionCalibrated sends a point past the target, so that the next call with
     * an unchanged target sends the true location once.
     */
    private boolean sendCancelPacket;

    /**
     * Metadata items that meta() packs together in this order; only the size item changes after
     * construction, through setSize.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        this.location.setX(x).setY(y).setZ(z);

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);

        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    /**
     * Only changes the stored item; clients see the new size after a meta() packet is sent.
     */
    public void setSize(int size) {
        this.sizeDataItem.a(size);
        this.sizeDataItem.a(true);
    }

    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.c(entityId);
        serializer.a(uuid);
        // The entity type is written as its numeric registry id right after the UUID, and the
        // write order here must match what the spawn packet's constructor reads.
        serializer.c(BuiltInRegistries.g.a(EntityTypes.aM));
        serializer.a(location.getX());
        serializer.a(location.getY());
        serializer.a(location.getZ());
        // The remaining spawn fields are all written as zero.
        serializer.k(0);
        serializer.k(0);
        serializer.p(0);
        serializer.l(0);
        serializer.l(0);
        serializer.l(0);
        return new PacketPlayOutSpawnEntity(serializer);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.c(entityId);
        NetworkUtils.pack(List.of(commonDataItem, airTickDataItem, sizeDataItem), serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    public PacketPlayOutAttachEntity leash(int holderId) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.p(entityId);
        serializer.p(holderId);
        return new PacketPlayOutAttachEntity(serializer);
    }

    /**
     * Returns null when the target is similar to the stored location, so no packet is built for no
     * movement or very small movement.
     */
    public PacketPlayOutEntityTeleport updatePosition(Vector target) {
        if (TMath.isSimilar(location, target)) {
            return null;
        }

        // Copies the target's components into the owned vector instead of keeping the caller's
        // reference.
        this.location.zero().add(target);
        return createTeleportPacket(target.getX(), target.getY(), target.getZ());
    }

    /**
     * Two-step move: a change sends a point past the target and sets sendCancelPacket. The next
     * call with the same target sends the stored real location once, and later calls return null
     * until the target changes.
     */
    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector target) {
        if (TMath.isSimilar(location, target)) {
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            } else {
                return null;
            }
        } else {
            sendCancelPacket = true;
            // Cloned because the stored location is overwritten on the next line.
            Vector previous = location.clone();
            this.location.zero().add(target);
            // Extrapolate past the target position
            Vector interpolated = TMath.lerp(previous, target, 3.0D);
            return createTeleportPacket(interpolated.getX(), interpolated.getY(), interpolated.getZ());
        }
    }

    public PacketPlayOutMount addPassenger(int passengerId) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.c(entityId);
        // A passenger count of one, followed by that passenger's id.
        serializer.c(1);
        serializer.c(passengerId);
        return new PacketPlayOutMount(serializer);
    }

    /**
     * Takes explicit coordinates because the calibrated path sends a point other than the stored
     * location. Both angle fields are zero.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.c(entityId);
        serializer.a(x);
        serializer.a(y);
        serializer.a(z);
        serializer.k(0);
        serializer.k(0);
        serializer.a(false);
        return new PacketPlayOutEntityTeleport(serializer);
    }

    public int getEntityId() {
        return this.entityId;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * Returns the live vector, so changing it changes what the update methods compare against.
     */
    public Vector getLocation() {
        return this.location;
    }
}
