/*
 * Models a client-only entity at a fixed position with three metadata values, and builds the
 * network packets that spawn, describe, move, leash or mount it. The constructor takes a fresh id
 * from the shared entity counter and a random UUID, then sets up the metadata items. `location`
 * holds the last position sent to clients, and the two update methods compare against it so they
 * can skip unchanged positions. Each builder writes fields into a new buffer in the order its
 * packet's constructor reads them.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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

    /**
     * Taken from the counter shared with other entities, so ids drawn from it do not collide.
     */
    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    /**
     * Set by a calibrated move and cleared once the exact position has been resent.
     */
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // The metadata values are built once here and reused by every `meta()` call.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0x20);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public void setSize(int size) {
        sizeDataItem.a(size);
        sizeDataItem.a(true);
    }

    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        // The UUID, registry type id and three coordinates follow; the trailing zeros fill the
        // remaining spawn fields in order.
        buff.d(entityId);
        buff.a(uuid);
        buff.d(IRegistry.W.a(EntityTypes.aD));
        buff.writeDouble(location.getX());
        buff.writeDouble(location.getY());
        buff.writeDouble(location.getZ());
        buff.writeByte(0);
        buff.writeByte(0);
        buff.writeInt(0);
        buff.writeShort(0);
        buff.writeShort(0);
        buff.writeShort(0);
        return new PacketPlayOutSpawnEntity(buff);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        buff.d(entityId);
        // All three items are written each time, not only those changed since the last call.
        DataWatcher.a(List.of(commonDataItem, airTickDataItem, sizeDataItem), buff);
        return new PacketPlayOutEntityMetadata(buff);
    }

    public PacketPlayOutAttachEntity leash(int holder) {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        // Both ids are written as plain ints, unlike the other builders here.
        data.writeInt(entityId);
        data.writeInt(holder);
        return new PacketPlayOutAttachEntity(data);
    }

    public PacketPlayOutEntityTeleport updatePosition(Vector loc) {
        // Returns null when the new position is similar to the last one sent, so callers must
        // handle a missing packet.
        if (TMath.isSimilar(location, loc))
            return null;

        // Copies the components rather than keeping `loc`, so later changes to the caller's vector
        // do not move this entity.
        location.zero().add(loc);
        return createTeleportPacket(loc.getX(), loc.getY(), loc.getZ());
    }

    public PacketPlayOutEntityTeleport updatePositionCalibrated(Vector loc) {
        // When the position has settled, the first call resends the exact stored position once;
        // later calls return null.
        if (TMath.isSimilar(location, loc)) {
            if (sendCancelPacket) {
                sendCancelPacket = false;
                return createTeleportPacket(location.getX(), location.getY(), location.getZ());
            }
            return null;
        }

        sendCancelPacket = true;
        Vector old = location.clone();
        location.zero().add(loc);
        // Sends a point that `TMath.lerp` derives from the old and new positions with factor 3,
        // rather than the new position itself.
        loc = TMath.lerp(old, loc, 3);
        return createTeleportPacket(loc.getX(), loc.getY(), loc.getZ());
    }

    public PacketPlayOutMount addPassenger(int id) {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        // Writes exactly one passenger.
        data.d(1); // passengers length
        data.d(id);
        return new PacketPlayOutMount(data);
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z) {
        PacketDataSerializer buff = NetworkUtils.createByteBuf();
        buff.d(entityId);
        buff.writeDouble(x);
        buff.writeDouble(y);
        buff.writeDouble(z);
        buff.writeByte(0);
        buff.writeByte(0);
        buff.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buff);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the live vector; changing it changes what the update methods compare against.
     */
    public Vector getLocation() {
        return location;
    }
}
