/*
 * Rebuilds outgoing entity spawn or teleport packets with a y position 0.125 lower, for clients
 * whose protocol version passes a test held by each constant. Each constant pairs a version
 * predicate with a rebuilding function, and any packet of another type is returned unchanged.
 * Callers pick a constant and call fix with the client's protocol version and the packet.
 */
package com.peldalio.modelengine.nms.v1_19_R2;

import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

public enum PacketDataFixer {
    // For protocol 764 and above, rebuilds the packets with the y position lowered by 0.125
    CLOUD_RIDE_OFFSET_SPAWN(i -> i >= 764, p -> {
        if (p instanceof PacketPlayOutSpawnEntity spawn) {
            // Fields are written in sequence into a new buffer, which the packet's buffer
            // constructor then reads back.
            final PacketDataSerializer buf = NetworkUtils.createByteBuf();
            buf.d(spawn.b());
            buf.a(spawn.c());
            // The entity type is a fixed registry entry, not the one from the original packet.
            buf.d(BuiltInRegistries.h.a(EntityTypes.c));
            buf.writeDouble(spawn.e());
            // Example: a y of 64.0 is sent as 63.875.
            buf.writeDouble(spawn.f() - 0.125);
            buf.writeDouble(spawn.g());
            // The remaining fields are all written as zero rather than copied.
            buf.writeByte(0);
            buf.writeByte(0);
            buf.writeInt(0);
            buf.writeShort(0);
            buf.writeShort(0);
            buf.writeShort(0);
            return new PacketPlayOutSpawnEntity(buf);
        }
        return p;
    }),
    CLOUD_RIDE_OFFSET_UPDATE(i -> i >= 764, p -> {
        if (p instanceof PacketPlayOutEntityTeleport teleport) {
            final PacketDataSerializer buf = NetworkUtils.createByteBuf();
            buf.d(teleport.b());
            buf.writeDouble(teleport.c());
            buf.writeDouble(teleport.d() - 0.125);
            buf.writeDouble(teleport.e());
            // These three values are copied unchanged; only y is shifted.
            buf.writeByte(teleport.f());
            buf.writeByte(teleport.g());
            buf.writeBoolean(teleport.h());
            return new PacketPlayOutEntityTeleport(buf);
        }
        return p;
    });

    /**
     * The version test, checked before the function runs.
     */
    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> requirements, Function<Packet<?>, Packet<?>> function) {
        this.requirements = requirements;
        this.function = function;
    }

    public Packet<?> fix(int protocolVersion, Packet<?> packet) {
        // Example: version 764 passes i >= 764 and the packet is rebuilt, while 763 returns the
        // same packet object.
        if (requirements.test(protocolVersion))
            return function.apply(packet);
        return packet;
    }
}
