/*
 * Each constant pairs a test on the client protocol version with a packet rewrite, and fix runs
 * the rewrite only when the test passes. Both rewrites rebuild a packet by writing fields into a
 * fresh serializer from NetworkUtils and decoding a new packet from it, lowering y by 0.125.
 * Packets of any other type are returned unchanged.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1;

import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

public enum PacketDataFixer {
    // Re-encodes the spawn with a fixed entity type, zeroed rotation/data/velocity and y lowered by 0.125
    CLOUD_RIDE_OFFSET_SPAWN((version) -> version >= 764, (packet) -> {
        if (packet instanceof PacketPlayOutSpawnEntity spawn) {
            PacketDataSerializer serializer = NetworkUtils.createByteBuf();

            // The writes must follow the order and widths that the packet constructor reads back,
            // since the buffer holds no field markers.
            serializer.d(spawn.b());
            serializer.a(spawn.c());
            serializer.d(IRegistry.X.a(EntityTypes.c));
            serializer.writeDouble(spawn.e());
            // A spawn at y = 64.0 is sent at 63.875.
            serializer.writeDouble(spawn.f() - 0.125);
            serializer.writeDouble(spawn.g());
            // Rotation bytes, the data int and the three velocity shorts are written as zero
            // rather than copied.
            serializer.writeByte(0);
            serializer.writeByte(0);
            serializer.writeInt(0);
            serializer.writeShort(0);
            serializer.writeShort(0);
            serializer.writeShort(0);

            return new PacketPlayOutSpawnEntity(serializer);
        } else {
            return packet;
        }
    }),
    // Re-encodes the teleport with y lowered by 0.125
    CLOUD_RIDE_OFFSET_UPDATE((version) -> version >= 764, (packet) -> {
        if (packet instanceof PacketPlayOutEntityTeleport teleport) {
            PacketDataSerializer serializer = NetworkUtils.createByteBuf();

            serializer.d(teleport.b());
            serializer.writeDouble(teleport.c());
            // A teleport to y = 70.5 becomes 70.375, the same offset as the spawn.
            serializer.writeDouble(teleport.d() - 0.125);
            serializer.writeDouble(teleport.e());
            // The remaining fields are copied in their original order.
            serializer.writeByte(teleport.f());
            serializer.writeByte(teleport.g());
            serializer.writeBoolean(teleport.h());
            return new PacketPlayOutEntityTeleport(serializer);
        } else {
            return packet;
        }
    });

    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> requirements, Function<Packet<?>, Packet<?>> function) {
        this.requirements = requirements;
        this.function = function;
    }

    public Packet<?> fix(int protocolVersion, Packet<?> packet) {
        // When the test fails, the original packet object itself is returned.
        if (requirements.test(protocolVersion))
            return function.apply(packet);
        return packet;
    }
}
