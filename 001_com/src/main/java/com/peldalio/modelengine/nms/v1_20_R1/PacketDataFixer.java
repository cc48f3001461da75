/*
 * Rewrites outgoing spawn and teleport packets so the entity's y position is 0.125 lower, but only
 * when the given version number is at least 764. fix tests a constant's version predicate and, if
 * it passes, runs that constant's function. Each function writes fields into a fresh buffer from
 * NetworkUtils and builds a new packet from that buffer. Packets of any other class are returned
 * as they are.
 */
package com.peldalio.modelengine.nms.v1_20_R1;

import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

public enum PacketDataFixer {
    CLOUD_RIDE_OFFSET_SPAWN(
            integer -> integer >= 764,
            this_packet -> {
                if (this_packet instanceof PacketPlayOutSpawnEntity packet) {
                    PacketDataSerializer buf = NetworkUtils.createByteBuf();

                    buf.d(packet.a());
                    buf.a(packet.c());
                    // The type field comes from EntityTypes.c, not from the original packet.
                    buf.d(BuiltInRegistries.h.a(EntityTypes.c));
                    buf.writeDouble(packet.e());
                    // Example: a spawn at y 64.0 is rebuilt at 63.875.
                    buf.writeDouble(packet.f() - 0.125);
                    buf.writeDouble(packet.g());

                    // Everything after the position is written as zeros, so the original packet's
                    // values for these fields are dropped.
                    buf.writeByte(0);
                    buf.writeByte(0);
                    buf.writeInt(0);
                    buf.writeShort(0);
                    buf.writeShort(0);
                    buf.writeShort(0);
                    
                    return new PacketPlayOutSpawnEntity(buf);
                }
                return this_packet;
            }
    ),
    CLOUD_RIDE_OFFSET_UPDATE(
            integer -> integer >= 764,
            this_packet -> {
                if (this_packet instanceof PacketPlayOutEntityTeleport packet) {
                    PacketDataSerializer buf = NetworkUtils.createByteBuf();

                    // Every field is copied unchanged except y; the write order here must match
                    // what the buffer constructor reads.
                    buf.d(packet.a());
                    buf.writeDouble(packet.c());
                    buf.writeDouble(packet.d() - 0.125);
                    buf.writeDouble(packet.e());
                    buf.writeByte(packet.f());
                    buf.writeByte(packet.g());
                    buf.writeBoolean(packet.h());
                    
                    return new PacketPlayOutEntityTeleport(buf);
                }
                return this_packet;
            }
    )
    ;

    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> requirement, Function<Packet<?>, Packet<?>> function) {
        this.requirements = requirement;
        this.function = function;
    }

    /**
     * Example: version 763 returns the same packet instance, while 764 applies the rewrite.
     */
    public Packet<?> fix(int version, Packet<?> packet) {
        if (requirements.test(version))
            return function.apply(packet);
        else
            return packet;
    }
}
