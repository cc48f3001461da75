/*
 * Describes a packet-only entity with a counter-issued id and a random UUID, and builds its spawn,
 * metadata and attach packets. There are no position or rotation updates: spawn sends location
 * once, lowered by yOffset. meta always sends the same two items, air ticks of Integer.MAX_VALUE
 * and size 0, for every call.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.util.Vector;

public class FakeSlime {
    @Getter
    private final int entityId;
    @Getter
    private final UUID uuid;
    @Getter
    private final Vector location = new Vector();
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Integer> sizeDataItem;

    /**
     * Only spawn applies this value, so changing it after spawning does not move the client
     * entity.
     */
    @Setter
    @Getter
    private double yOffset = 0;

    public FakeSlime(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public PacketPlayOutSpawnEntity spawn() {
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.X.a(EntityTypes.aG));
        spawn.writeDouble(location.getX());
        // Example: location y 70 with a yOffset of 1.5 is sent as 68.5.
        spawn.writeDouble(location.getY() - yOffset);
        spawn.writeDouble(location.getZ());
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawn);
    }

    public PacketPlayOutEntityMetadata meta() {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.d(entityId);
        DataWatcher.a(List.of(airTickDataItem, sizeDataItem), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    /**
     * Writes this entity's id and then holder, both with writeInt rather than the d(...) call that
     * spawn uses for the id.
     */
    public PacketPlayOutAttachEntity leash(int holder) {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        data.writeInt(entityId);
        data.writeInt(holder);

        return new PacketPlayOutAttachEntity(data);
    }
}
