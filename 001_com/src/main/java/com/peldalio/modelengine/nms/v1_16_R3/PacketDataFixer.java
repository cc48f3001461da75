/*
 * Rewrites outgoing packets for a FakeAreaEffectCloud. Each constant pairs a version predicate
 * with a function that rebuilds a spawn or teleport packet. The new position is the entity
 * location plus its last offset, lowered by 0.5. fix runs the function only when the predicate
 * accepts the version, and each function passes other packet types through untouched. Because of
 * that, a caller can run a packet through both constants in turn.
 */
package com.peldalio.modelengine.nms.v1_16_R3;

import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.util.Vector;

public enum PacketDataFixer {

    /**
     * Applies only for versions 764 and above. For example, version 763 leaves the packet
     * unchanged.
     */
    CLOUD_RIDE_OFFSET_SPAWN(value -> value >= 764, (entity, packet) -> {
        if (!(packet instanceof PacketPlayOutSpawnEntity))
            return packet;
        Vector entityPos = entity.getLocation();

        // Fields are written in the spawn packet's wire order: id, UUID, entity type, position,
        // then zeros. The buffer is then loaded into a fresh packet rather than editing the
        // original.
        final PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entity.getEntityId());
        spawn.a(entity.getUuid());
        spawn.d(IRegistry.ENTITY_TYPE.a(EntityTypes.AREA_EFFECT_CLOUD));
        spawn.writeDouble(entityPos.getX() + entity.getLastOffset().getX());
        // Worked example: a location y of 64 and an offset y of 1.5 give a y of 65.0.
        spawn.writeDouble(entityPos.getY() + entity.getLastOffset().getY() + -0.5);
        spawn.writeDouble(entityPos.getZ() + entity.getLastOffset().getZ());
        // The two rotation bytes, the data int and the three velocity shorts are all sent as zero.
        spawn.writeByte(0);
        spawn.writeByte(0);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        return NetworkUtils.writeData(new PacketPlayOutSpawnEntity(), spawn);
    }),
    CLOUD_RIDE_OFFSET_UPDATE(value -> value >= 764, (entity, packet) -> {
        if (!(packet instanceof PacketPlayOutEntityTeleport))
            return packet;

        final PacketDataSerializer pos = NetworkUtils.createByteBuf();
        Vector entityPos = entity.getLocation();
        pos.d(entity.getEntityId());
        pos.writeDouble(entityPos.getX() + entity.getLastOffset().getX());
        pos.writeDouble(entityPos.getY() + entity.getLastOffset().getY() + -0.5);
        pos.writeDouble(entityPos.getZ() + entity.getLastOffset().getZ());
        pos.writeByte(0);
        pos.writeByte(0);
        // Teleport layout is id, position, two rotation bytes, then the on-ground flag, sent here
        // as false.
        pos.writeBoolean(false);
        return NetworkUtils.writeData(new PacketPlayOutEntityTeleport(), pos);
    });

    final Predicate<Integer> requirements;
    final BiFunction<FakeAreaEffectCloud, Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> req, BiFunction<FakeAreaEffectCloud, Packet<?>, Packet<?>> func) {
        this.requirements = req;
        this.function = func;
    }

    /**
     * The version is tested before the entity or packet is touched. A rejected version therefore
     * returns the original packet unchanged.
     */
    public Packet<?> fix(int version, FakeAreaEffectCloud fakeEntity, Packet<?> packet) {
        if (requirements.test(version))
            return function.apply(fakeEntity, packet);
        return packet;
    }
}
