/*
 * Each constant couples a version test with a packet rewrite; fix runs the rewrite only when the
 * test passes, and the rewrite returns any packet of another type untouched. Both rewrites copy
 * the incoming packet's values into a fresh buffer from NetworkUtils, change the Y value on the
 * way, and build a new packet from that buffer, so the original packet object is not modified.
 */
package com.peldalio.modelengine.nms.v1_17_R1;

import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

public enum PacketDataFixer {
    // Re-encodes the spawn packet with the Y position lowered by 0.125 for protocol 764 and newer
    CLOUD_RIDE_OFFSET_SPAWN(
            version -> version >= 764,
            packet -> {
                if (packet instanceof PacketPlayOutSpawnEntity dataPacket) {
                    final PacketDataSerializer spawn = NetworkUtils.createByteBuf();
                    spawn.d(dataPacket.b());
                    spawn.a(dataPacket.c());
                    // The entity type written here is always the registry id of EntityTypes.b, not
                    // the type carried by the incoming packet.
                    spawn.d(IRegistry.Y.getId(EntityTypes.b));
                    spawn.writeDouble(dataPacket.d());
                    spawn.writeDouble(dataPacket.e() - 0.125);
                    spawn.writeDouble(dataPacket.f());
                    // The remaining fields are written as zeros instead of being copied from the
                    // original packet.
                    spawn.writeByte(0);
                    spawn.writeByte(0);
                    spawn.writeInt(0);
                    spawn.writeShort(0);
                    spawn.writeShort(0);
                    spawn.writeShort(0);
                    return new PacketPlayOutSpawnEntity(spawn);
                }
                return packet;
            }
    ),

    // Re-encodes the teleport packet with the Y position lowered by 0.125 for protocol 764 and newer
    CLOUD_RIDE_OFFSET_UPDATE(
            version -> version >= 764,
            packet -> {
                if (packet instanceof PacketPlayOutEntityTeleport dataPacket) {
                    final PacketDataSerializer buf = NetworkUtils.createByteBuf();
                    buf.d(dataPacket.b());
                    buf.writeDouble(dataPacket.c());
                    buf.writeDouble(dataPacket.d() - 0.125);
                    buf.writeDouble(dataPacket.e());
                    // Unlike the spawn rewrite, these trailing fields are copied unchanged from
                    // the original packet.
                    buf.writeByte(dataPacket.f());
                    buf.writeByte(dataPacket.g());
                    buf.writeBoolean(dataPacket.h());
                    return new PacketPlayOutEntityTeleport(buf);
                }
                return packet;
            }
    );

    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;

    PacketDataFixer(Predicate<Integer> req, Function<Packet<?>, Packet<?>> func) {
        requirements = req;
        function = func;
    }

    /**
     * For example, version 763 gets back the same packet object it passed in, while 764 gets
     * whatever this constant's function returns.
     */
    public Packet<?> fix(int version, Packet<?> packet) {
        if (requirements.test(version)) {
            return function.apply(packet);
        }
        return packet;
    }
}
