/*
 * Each constant pairs a protocol-version predicate with a packet rewrite, and fix applies the
 * rewrite only when the predicate accepts the version. A rewrite writes the fields into a fresh
 * buffer from NetworkUtils.createByteBuf and builds a new packet from it. The write order must
 * therefore match the order in which that packet's constructor reads the buffer. Packets of any
 * other type come back as the same object.
 */
package com.peldalio.modelengine.nms.v1_20_R2;

import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

// Rebuilds packets with the y position lowered by 0.125 for protocol versions 764 and above.
@AllArgsConstructor
public enum PacketDataFixer {
    /**
     * The entity type is not copied: it is replaced by the registry id of EntityTypes.c. The last
     * six fields are written as zeros instead of being taken from the original packet.
     */
    CLOUD_RIDE_OFFSET_SPAWN(ver -> ver >= 764, pk -> {
        if (pk instanceof PacketPlayOutSpawnEntity packet) {
            PacketDataSerializer serializer = NetworkUtils.createByteBuf();
            serializer.c(packet.a());
            serializer.a(packet.d());
            serializer.c(BuiltInRegistries.h.a(EntityTypes.c));
            serializer.a(packet.f());
            // A y of 64.0 is written as 63.875.
            serializer.a(packet.g() - 0.125);
            serializer.a(packet.h());
            serializer.k(0);
            serializer.k(0);
            serializer.p(0);
            serializer.l(0);
            serializer.l(0);
            serializer.l(0);
            return new PacketPlayOutSpawnEntity(serializer);
        }

        return pk;
    }),
    /**
     * Every field of the teleport packet is copied unchanged except the lowered y.
     */
    CLOUD_RIDE_OFFSET_UPDATE(ver -> ver >= 764, pk -> {
        if (pk instanceof PacketPlayOutEntityTeleport packet) {
            PacketDataSerializer serializer = NetworkUtils.createByteBuf();
            serializer.c(packet.a());
            serializer.a(packet.d());
            serializer.a(packet.e() - 0.125);
            serializer.a(packet.f());
            serializer.k(packet.g());
            serializer.k(packet.h());
            serializer.a(packet.i());
            return new PacketPlayOutEntityTeleport(serializer);
        }

        return pk;
    })
    ;

    /**
     * Tested against the client protocol version passed to fix.
     */
    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    /**
     * With these constants, version 763 returns the packet untouched, while 764 runs the rewrite.
     */
    public Packet<?> fix(int version, Packet<?> packet) {
        return requirements.test(version) ? function.apply(packet) : packet;
    }
}
