/*
 * Rewrites spawn and teleport packets when a version number passes a threshold test. Each constant
 * pairs a predicate on that number with a function; fix applies the function only when the
 * predicate holds. A matching packet's fields are copied into a fresh buffer, some altered, and a
 * new packet is built from it; other packet types pass through unchanged.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1;

import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

public enum PacketDataFixer {
    // Rebuilds the spawn packet with a fixed entity type and the Y position lowered by 0.125
    CLOUD_RIDE_OFFSET_SPAWN(i -> i >= 764, packet -> {
        if (packet instanceof PacketPlayOutSpawnEntity p) {
            // Writes must follow the order in which the packet's buffer constructor reads fields,
            // or later fields come from the wrong bytes.
            PacketDataSerializer data = NetworkUtils.createByteBuf();
            data.d(p.b());
            data.a(p.c());
            // The original entity type is replaced by the registry id of EntityTypes.c.
            data.d(IRegistry.X.a(EntityTypes.c));
            data.writeDouble(p.e());
            data.writeDouble(p.f() - 0.125);
            data.writeDouble(p.g());
            data.writeByte(0);
            data.writeByte(0);
            data.writeInt(0);

            data.writeShort(0);
            data.writeShort(0);
            data.writeShort(0);

            return new PacketPlayOutSpawnEntity(data);
        }
        return packet;
    }),
    // Rebuilds the teleport packet with the Y position lowered by 0.125
    CLOUD_RIDE_OFFSET_UPDATE(i -> i >= 764, packet -> {
        if (packet instanceof PacketPlayOutEntityTeleport p) {
            PacketDataSerializer data = NetworkUtils.createByteBuf();
            data.d(p.b());
            data.writeDouble(p.c());
            data.writeDouble(p.d() - 0.125);
            data.writeDouble(p.e());
            data.writeByte(p.f());
            data.writeByte(p.g());
            data.writeBoolean(p.h());
            return new PacketPlayOutEntityTeleport(data);
        }
        return packet;
    });

    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> requirements, Function<Packet<?>, Packet<?>> function) {
        this.requirements = requirements;
        this.function = function;
    }

    /**
     * E.g. version 763 returns the same packet, while 764 gets a rebuilt one when the type
     * matches.
     */
    public Packet<?> fix(int version, Packet<?> packet) {
        if (this.requirements.test(version)) {
            return this.function.apply(packet);
        }
        return packet;
    }
}
