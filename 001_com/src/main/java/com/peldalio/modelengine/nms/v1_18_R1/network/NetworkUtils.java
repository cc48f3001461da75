/*
 * Sends game packets to Bukkit players through each player's Netty pipeline, taken from the
 * network handler of ModelEngineAPI. The static compressPacket flag, loaded from config by
 * updateConfigs, picks the write mode. When it is true, each packet is written as a buffer holding
 * its id byte and its body. When it is false, the packet object itself is written. Every send
 * overload skips null entries, writes all of its packets, and then flushes the pipeline once.
 */
package com.peldalio.modelengine.nms.v1_18_R1.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class NetworkUtils {
    /**
     * Starts as true and keeps that value until updateConfigs runs, so every send before then uses
     * the buffer mode.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    /**
     * Looks up the id through EnumProtocol.b for direction EnumProtocolDirection.b, and returns
     * null when no id is found for the packet.
     */
    public static Integer getPacketId(Packet<?> packet) {
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        // A null id means the packet cannot be framed, so callers get null and the packet is
        // dropped.
        Integer packetId = getPacketId(packet);
        if (packetId == null)
            return null;

        PacketDataSerializer byteBuf = createByteBuf();
        // The buffer layout is the id as one byte followed by the packet body; for example, id
        // 0x12 puts 0x12 first and the fields after it.
        byteBuf.writeByte(packetId);
        packet.a(byteBuf);
        return byteBuf;
    }

    /**
     * Writes the same body as createCompressedPacket but without the id byte, so the result can be
     * fed to a packet constructor that reads a buffer.
     */
    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer byteBuf = createByteBuf();
        packet.a(byteBuf);
        return byteBuf;
    }

    public static void send(@Nullable Set<Player> targets, Packet<?>... packets) {
        if (targets == null)
            return;

        // Loops over a copy of the set, so changes to targets made while packets are being sent do
        // not disturb the iteration.
        for (Player target : new HashSet<>(targets))
            send(target, packets);
    }

    public static void send(Player target, Packet<?>... packets) {
        ChannelPipeline pcs = ModelEngineAPI.getNetworkHandler().getPipeline(target);
        // A player with no pipeline is skipped without any error.
        if (pcs == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                PacketDataSerializer serializer = createCompressedPacket(packet);
                if (serializer != null)
                    pcs.write(serializer);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                pcs.write(packet);
            }
        }
        // A single flush after all the writes pushes the whole batch out together rather than one
        // packet at a time.
        pcs.flush();
    }

    public static void send(@Nullable Set<Player> targets, List<Packet<?>> packets) {
        if (targets == null)
            return;

        for (Player target : new HashSet<>(targets))
            send(target, packets);
    }

    public static void send(Player target, List<Packet<?>> packets) {
        ChannelPipeline pcs = ModelEngineAPI.getNetworkHandler().getPipeline(target);
        if (pcs == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                PacketDataSerializer serializer = createCompressedPacket(packet);
                if (serializer == null)
                    continue;

                pcs.write(serializer);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                pcs.write(packet);
            }
        }
        pcs.flush();
    }

    public static void sendProtocolDependant(@Nullable Set<Player> targets, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (targets == null)
            return;

        for (Player target : new HashSet<>(targets))
            sendProtocolDependant(target, packet, fixers);
    }

    public static void sendProtocolDependant(Player target, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pcs = ModelEngineAPI.getNetworkHandler().getPipeline(target);
        if (pcs == null)
            return;

        // The protocol is read once per target, and the fixers run in array order, each one taking
        // the previous result; with fixers [f1, f2] the packet sent is f2(protocol, f1(protocol,
        // packet)).
        int protocol = ModelEngineAPI.getPlayerProtocolVersion(target.getUniqueId());
        if (compressPacket) {
            if (packet == null)
                return;

            for (PacketDataFixer fixer : fixers)
                packet = fixer.fix(protocol, packet);

            PacketDataSerializer serializer = createCompressedPacket(packet);
            pcs.write(serializer);
        } else {
            if (packet == null)
                return;

            for (PacketDataFixer fixer : fixers)
                packet = fixer.fix(protocol, packet);

            pcs.write(packet);
        }
        pcs.flush();
    }

    /**
     * These buffers are written exactly as given, whatever compressPacket is set to.
     */
    public static void send(Player target, PacketDataSerializer... packets) {
        ChannelPipeline pcs = ModelEngineAPI.getNetworkHandler().getPipeline(target);
        if (pcs == null)
            return;

        for (PacketDataSerializer packet : packets) {
            if (packet == null)
                continue;

            pcs.write(packet);
        }
        pcs.flush();
    }
}
