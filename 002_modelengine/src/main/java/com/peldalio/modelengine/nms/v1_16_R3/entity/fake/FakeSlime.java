/*
 * Builds the packets for a slime that exists only on the client: spawning it, sending its metadata
 * and leashing it to another entity. The constructor draws a new id from the shared entity counter
 * and a random UUID. Each packet method fills a fresh buffer and passes it to writeData, reading
 * the location and yOffset as they are at call time.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.val;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.PacketPlayOutAttachEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.util.Vector;

public class FakeSlime {

    private final int entityId;
    private final UUID uuid;

    @Getter private final Vector location = new Vector();
    /**
     * Subtracted from Y at spawn only, so location Y 64.0 with yOffset 0.5 spawns the slime at
     * 63.5.
     */
    @Getter @Setter private double yOffset = 0;

    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    public FakeSlime(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();

        location.setX(x).setY(y).setZ(z);

        // Both metadata items are built once and always sent together by meta().
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public PacketPlayOutSpawnEntityLiving spawn() {
        val spawn = NetworkUtils.createByteBuf();
        // Writes follow the packet's field order: id, UUID, registry id of the slime type, then X,
        // Y, Z.
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.ENTITY_TYPE.a(EntityTypes.SLIME));
        spawn.writeDouble(location.getX());
        spawn.writeDouble(location.getY() - yOffset);
        spawn.writeDouble(location.getZ());
        // The three zero bytes and three zero shorts send every remaining field as zero.
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        return NetworkUtils.writeData(new PacketPlayOutSpawnEntityLiving(), spawn);
    }

    public PacketPlayOutEntityMetadata meta() {
        val data = NetworkUtils.createByteBuf();
        data.d(entityId);
        NetworkUtils.packMeta(List.of(airTickDataItem, sizeDataItem), data);
        return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), data);
    }

    public PacketPlayOutAttachEntity leash(int holder) {
        val data = NetworkUtils.createByteBuf();
        // Both ids are written as four-byte ints, unlike spawn() and meta(), which write the id
        // with d.
        data.writeInt(entityId);
        data.writeInt(holder);
        return NetworkUtils.writeData(new PacketPlayOutAttachEntity(), data);
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }
}
