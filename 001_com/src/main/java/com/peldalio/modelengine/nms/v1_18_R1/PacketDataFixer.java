/*
 * Rewrites outgoing packets based on the client protocol version. Each constant pairs a version
 * test with a function that rebuilds one packet type, and fix runs the function only when the test
 * passes. Each rebuild writes the fields into a fresh buffer in the order the packet's buffer
 * constructor reads them back, so that order must stay as it is.
 */
package com.peldalio.modelengine.nms.v1_18_R1;

import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.IRegistry;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.world.entity.EntityTypes;

// For client protocol versions of 764 and above, rebuilds the packet with its y position lowered by 0.125.
public enum PacketDataFixer {
    CLOUD_RIDE_OFFSET_SPAWN(i -> i >= 764, p -> {
        // Packets of any other type are returned untouched, so every constant can be applied to
        // any packet.
        if (!(p instanceof PacketPlayOutSpawnEntity pack))
            return p;

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(pack.b());
        buf.a(pack.c());
        // The entity type is always written as the registry id of EntityTypes.b, whatever type the
        // original packet carried.
        buf.d(IRegistry.Z.a(EntityTypes.b));
        buf.writeDouble(pack.d());
        buf.writeDouble(pack.e() - .125);
        buf.writeDouble(pack.f());
        // The remaining two bytes, the int and the three shorts are written as zero, not copied
        // from the original.
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeInt(0);
        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);
        return new PacketPlayOutSpawnEntity(buf);
    }),
    CLOUD_RIDE_OFFSET_UPDATE(i -> i >= 764, p -> {
        if (!(p instanceof PacketPlayOutEntityTeleport pack))
            return p;

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(pack.b());
        buf.writeDouble(pack.c());
        buf.writeDouble(pack.d() - .125);
        buf.writeDouble(pack.e());
        // Unlike the spawn rebuild, every other field is copied, so only y differs from the
        // original.
        buf.writeByte(pack.f());
        buf.writeByte(pack.g());
        buf.writeBoolean(pack.h());
        return new PacketPlayOutEntityTeleport(buf);
    });

    final Predicate<Integer> requirements;
    final Function<Packet<?>, Packet<?>> function;
    PacketDataFixer(Predicate<Integer> requirements, Function<Packet<?>, Packet<?>> function) {
        this.requirements = requirements;
        this.function = function;
    }


    public Packet<?> fix(int ver, Packet<?> packet) {
        if (requirements.test(ver))
            return function.apply(packet);
        return packet;
    }
}
