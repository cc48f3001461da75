package com.peldalio.modelengine.nms.v1_19_R3;

import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

/**
 * Pairs a test on a client version number with a packet transform, and fix runs the transform only
 * when the test passes. Both constants apply from version 764 on. Each rebuilds a spawn or
 * teleport packet from a fresh buffer, with its second double lowered by 0.125. Any other packet
 * type passes through unchanged.
 */
public enum PacketDataFixer {
    CLOUD_RIDE_OFFSET_SPAWN(version -> version >= 764, packet -> {
        if (packet instanceof PacketPlayOutSpawnEntity spawn) {
            PacketDataSerializer pds = NetworkUtils.createByteBuf();
            pds.d(spawn.a());
            pds.a(spawn.c());
            // Writes the registry id of EntityTypes.c in place of the spawn packet's own type.
            pds.d(BuiltInRegistries.h.a(EntityTypes.c));
            pds.writeDouble(spawn.e());
            pds.writeDouble(spawn.f() - 0.125);
            pds.writeDouble(spawn.g());
            // Every field after the three doubles is written as zero, so the original packet's
            // remaining values are dropped.
            pds.writeByte(0);
            pds.writeByte(0);
            pds.writeInt(0);
            pds.writeShort(0);
            pds.writeShort(0);
            pds.writeShort(0);

            return new PacketPlayOutSpawnEntity(pds);
        } else return packet;
    }),
    CLOUD_RIDE_OFFSET_UPDATE(version -> version >= 764, packet -> {
        if (packet instanceof PacketPlayOutEntityTeleport tp) {
            PacketDataSerializer pds = NetworkUtils.createByteBuf();
            pds.d(tp.a());
            pds.writeDouble(tp.c());
            pds.writeDouble(tp.d() - 0.125);
            pds.writeDouble(tp.e());
            // Unlike the spawn rewrite, the trailing bytes and boolean are copied from the
            // original packet.
            pds.writeByte(tp.f());
            pds.writeByte(tp.g());
            pds.writeBoolean(tp.h());

            return new PacketPlayOutEntityTeleport(pds);
        } else return packet;
    });


    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> requirements, Function<Packet<?>, Packet<?>> function) {
        this.requirements = requirements;
        this.function = function;
    }

    /**
     * Returns either a newly built packet or the same instance, so callers must use the returned
     * value.
     */
    public Packet<?> fix(int version, Packet<?> packet) {
        if (requirements.test(version))
            return function.apply(packet);
        return packet;
    }
}
