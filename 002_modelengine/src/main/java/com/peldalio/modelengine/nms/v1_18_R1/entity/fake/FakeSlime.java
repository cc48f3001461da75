/*
 * Builds spawn, metadata and attach packets for a client-only entity of type EntityTypes.aD with
 * no server-side counterpart. It holds a fixed location and yOffset, an air-tick item at
 * Integer.MAX_VALUE and a size item at 0. No method moves the entity after spawn.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
    @Getter
    @Setter
    private double yOffset;

    public FakeSlime(double x, double y, double z) {
        // Zero keeps the spawn Y equal to location's Y until setYOffset changes it.
        yOffset = 0;

        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // air tick
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);

        // slime size
        sizeDataItem = new DataWatcher.Item<>(DataAccessors.SIZE_DATA, 0);
    }

    public PacketPlayOutSpawnEntity spawn() {

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.Z.a(EntityTypes.aD));
        spawn.writeDouble(location.getX());
        // yOffset is subtracted: a location Y of 10 with yOffset 0.5 spawns at 9.5. Changing it
        // after spawn has no effect on clients.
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
        // Both items are sent on every call, with no dirty tracking.
        DataWatcher.a(List.of(
                airTickDataItem,
                sizeDataItem
        ), data);

        return new PacketPlayOutEntityMetadata(data);
    }

    public PacketPlayOutAttachEntity leash(int holder) {
        PacketDataSerializer data = NetworkUtils.createByteBuf();
        // Both ids are written with writeInt, unlike the d(...) calls used for the id in spawn and
        // meta.
        data.writeInt(entityId);
        // The holder id is taken as given, and this class never checks that it exists on the
        // client.
        data.writeInt(holder);

        return new PacketPlayOutAttachEntity(data);
    }
}
