/*
 * Rewrites outgoing spawn and teleport packets for versions that pass a per-constant predicate,
 * lowering the entity's y by 0.125. Each constant pairs a version test with a rewrite function.
 * fix applies the function only when the test passes and otherwise returns the packet unchanged.
 */
package com.peldalio.modelengine.nms.v1_18_R2;

import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

public enum PacketDataFixer {

    /**
     * Rebuilds the spawn packet from a fresh buffer, writing fields in the order the buffer
     * constructor reads them. The type is replaced by EntityTypes.b, and rotation, data and
     * velocity are zeroed. Other packet types pass through.
     */
    CLOUD_RIDE_OFFSET_SPAWN(version -> version >= 764, packet -> {
        if (packet instanceof PacketPlayOutSpawnEntity spawnPacket) {
            final PacketDataSerializer serializer = NetworkUtils.createByteBuf();
            serializer.d(spawnPacket.b()); // entity id
            serializer.a(spawnPacket.c()); // uuid
            serializer.d(IRegistry.W.a(EntityTypes.b)); // type id
            serializer.writeDouble(spawnPacket.d());
            serializer.writeDouble(spawnPacket.e() - 0.125); // y shifted down by 0.125
            serializer.writeDouble(spawnPacket.f());
            serializer.writeByte(0); // rotation
            serializer.writeByte(0); // rotation
            serializer.writeInt(0); // data
            serializer.writeShort(0); // velocity
            serializer.writeShort(0); // velocity
            serializer.writeShort(0); // velocity
            return new PacketPlayOutSpawnEntity(serializer);
        }
        return packet;
    }),
    /**
     * Same rebuild for teleports, keeping both rotations and the final flag, so a y of 10.0
     * becomes 9.875.
     */
    CLOUD_RIDE_OFFSET_UPDATE(version -> version >= 764, packet -> {
        if (packet instanceof PacketPlayOutEntityTeleport teleportPacket) {
            final PacketDataSerializer serializer = NetworkUtils.createByteBuf();
            serializer.d(teleportPacket.b()); // entity id
            serializer.writeDouble(teleportPacket.c());
            serializer.writeDouble(teleportPacket.d() - 0.125); // y shifted down by 0.125
            serializer.writeDouble(teleportPacket.e());
            serializer.writeByte(teleportPacket.f()); // rotation
            serializer.writeByte(teleportPacket.g()); // rotation
            serializer.writeBoolean(teleportPacket.h());
            return new PacketPlayOutEntityTeleport(serializer);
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
     * Version 763 returns the packet untouched, while 764 or higher runs the rewrite, which may
     * return a new packet object.
     */
    public Packet<?> fix(int version, Packet<?> packet) {
        if (requirements.test(version)) {
            return function.apply(packet);
        }
        return packet;
    }
}
