/*
 * Builds the raw packets for a slime that exists only on clients, so the server world never holds
 * a matching entity. Each instance takes its id from the shared entity counter, gets a random
 * UUID, and keeps the last position it was placed at. Callers send spawn() and then meta() to make
 * it appear. After that, the update methods return teleport packets only when the position has
 * changed. The calibrated variant sends an interpolated position first and then corrects to the
 * exact one once movement stops.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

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
     * Drawn from the same counter as the other fake entities, so it will not clash with their ids.
     */
    private final int entityId;
    private final UUID uuid;
    /**
     * Kept as a private vector that is changed in place. The update methods compare new positions
     * against it and copy values into it, so they never keep the caller's vector.
     */
    private final Vector location = new Vector();
    /**
     * Set whenever a calibrated update sends an interpolated position. It is cleared once the
     * exact position has been sent.
     */
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Starts with the byte value 32, which has only bit 5 set.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) (1 << 5));
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public void setSize(int size) {
        // Changes only the stored item, so the new size reaches clients on the next meta() packet.
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        // The entity id and type id are written as VarInts, while position is written as three
        // full doubles. The trailing bytes, int and shorts leave the rest of the spawn fields at
        // zero.
        byteBuf.d(entityId);
        byteBuf.a(uuid);
        byteBuf.d(BuiltInRegistries.h.a(EntityTypes.aH));
        byteBuf.writeDouble(location.getX());
        byteBuf.writeDouble(location.getY());
        byteBuf.writeDouble(location.getZ());
        byteBuf.writeByte(0);
        byteBuf.writeByte(0);
        byteBuf.writeInt(0);
        byteBuf.writeShort(0);
        byteBuf.writeShort(0);
        byteBuf.writeShort(0);
        return new PacketPlayOutSpawnEntity(byteBuf);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        // Every call packs all three items, whatever they hold, so the metadata packet carries the
        // full current state.
        NetworkUtils.pack(List.of(
                commonDataItem,
                airTickDataItem,
                sizeDataItem
        ), byteBuf);
        return new PacketPlayOutEntityMetadata(byteBuf);
    }

    public PacketPlayOutAttachEntity leash(int leashedId) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        // Both ids are written as plain 4-byte ints, not VarInts, unlike the other packets here.
        byteBuf.writeInt(entityId);
        byteBuf.writeInt(leashedId);
        return new PacketPlayOutAttachEntity(byteBuf);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector vector) {
        // Returns null when the position has barely changed, so callers must handle having no
        // packet to send.
        if(TMath.isSimilar(location, vector))
            return null;
        location.zero().add(vector);
        return createTeleportPacket(vector.getX(), vector.getY(), vector.getZ());
    }

    /**
     * Example: the slime moves from the origin to (1,0,0). This call sends TMath.lerp(origin,
     * (1,0,0), 3) and sets sendCancelPacket. The next call, still at (1,0,0), sends the exact
     * (1,0,0) and clears the flag. The call after that returns null.
     */
    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector vector) {
        if(TMath.isSimilar(location, vector)) {
            if(sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            }
            return null;
        }
        sendCancelPacket = true;

        // The clone keeps the old position, because location is overwritten on the next line and
        // the lerp needs both ends.
        Vector clone = location.clone();
        location.zero().add(vector);
        Vector lerp = TMath.lerp(clone, vector, 3);
        return createTeleportPacket(lerp.getX(), lerp.getY(), lerp.getZ());
    }

    public PacketPlayOutMount addPassenger(int passengerId) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.d(1); // passenger count
        byteBuf.d(passengerId);
        return new PacketPlayOutMount(byteBuf);
    }

    /**
     * Yaw and pitch are always zero and on-ground is false, so teleports never turn the entity.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId); // Entity id
        byteBuf.writeDouble(x); // x
        byteBuf.writeDouble(y); // y
        byteBuf.writeDouble(z); // z
        byteBuf.writeByte(0); // yaw
        byteBuf.writeByte(0); // pitch
        byteBuf.writeBoolean(false); // ground

        return new PacketPlayOutEntityTeleport(byteBuf);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the live vector, not a copy, so changing it changes the stored position that updates
     * compare against.
     */
    public Vector getLocation() {
        return location;
    }
}
