/*
 * Builds client-side packets for a slime that exists only as an entity id, a random UUID and a
 * tracked position, never as a server entity. The constructor takes the id from the shared entity
 * counter and prepares three metadata items; spawn and meta describe the slime to clients, while
 * leash and addPassenger link other entities to it by id. The two update methods compare against
 * the stored location, update it in place, and return a teleport packet or null when nothing needs
 * sending.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
    /**
     * Changed in place rather than replaced, so the vector returned by getLocation keeps following
     * later moves.
     */
    private final Vector location = new Vector();

    /**
     * Set by each calibrated move so that, once movement stops, exactly one extra teleport to the
     * true stored location is sent.
     */
    private boolean sendCancelPacket;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        // Each construction takes one new id from the counter held by the entity handler.
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 32);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    /**
     * Only changes the stored item; clients see the new size after meta builds a packet and it is
     * sent.
     */
    public void setSize(int value) {
        sizeDataItem.a(value);
        sizeDataItem.a(true);
    }

    /**
     * Fields are written in the order the packet's buffer constructor reads them: id, UUID, type,
     * the three coordinates, then zeros for the remaining bytes, int and shorts.
     */
    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer spawnBuf = NetworkUtils.createByteBuf();
        spawnBuf.d(entityId);
        spawnBuf.a(uuid);
        spawnBuf.d(IRegistry.X.a(EntityTypes.aG));
        spawnBuf.writeDouble(location.getX());
        spawnBuf.writeDouble(location.getY());
        spawnBuf.writeDouble(location.getZ());
        spawnBuf.writeByte((byte) 0);
        spawnBuf.writeByte((byte) 0);
        spawnBuf.writeInt(0);
        spawnBuf.writeShort(0);
        spawnBuf.writeShort(0);
        spawnBuf.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawnBuf);
    }
    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer metaBuf = NetworkUtils.createByteBuf();
        metaBuf.d(entityId);
        DataWatcher.a(List.of(commonDataItem, airTickDataItem, sizeDataItem), metaBuf);
        return new PacketPlayOutEntityMetadata(metaBuf);
    }

    public PacketPlayOutAttachEntity leash(int otherId) {
        PacketDataSerializer attachBuf = NetworkUtils.createByteBuf();

        attachBuf.writeInt(entityId);
        attachBuf.writeInt(otherId);

        return new PacketPlayOutAttachEntity(attachBuf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector nextLocation) {
        // Returns null when the position is similar to the stored one, so callers must handle
        // null.
        if (TMath.isSimilar(location, nextLocation))
            return null;

        // zero then add copies the coordinates into the existing vector instead of keeping the
        // caller's instance.
        location.zero().add(nextLocation);
        return createTeleportPacket(nextLocation.getX(), nextLocation.getY(), nextLocation.getZ());
    }

    /**
     * Example: stored (0,0,0), next (1,0,0) stores (1,0,0) and teleports to TMath.lerp of the two
     * with factor 3; a following call with (1,0,0) sends one teleport to (1,0,0), and further
     * identical calls return null.
     */
    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector nextLocation) {
        if (TMath.isSimilar(location, nextLocation)) {
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            } else {
                return null;
            }
        }

        sendCancelPacket = true;

        // Cloned before the in-place update because lerp needs the previous position.
        Vector oldLocation = location.clone();
        location.zero().add(nextLocation);
        Vector calibratedLocation = TMath.lerp(oldLocation, nextLocation, 3);
        return createTeleportPacket(calibratedLocation.getX(), calibratedLocation.getY(), calibratedLocation.getZ());
    }

    public PacketPlayOutMount addPassenger(int passengerId) {
        PacketDataSerializer mountBuf = NetworkUtils.createByteBuf();
        mountBuf.d(entityId);
        mountBuf.d(1);
        mountBuf.d(passengerId);
        return new PacketPlayOutMount(mountBuf);
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();

        buf.d(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);

        // Both angle bytes are zero and the flag false on every teleport, whatever the position.
        buf.writeByte((byte) 0b00000000);
        buf.writeByte((byte) 0b00000000);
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
