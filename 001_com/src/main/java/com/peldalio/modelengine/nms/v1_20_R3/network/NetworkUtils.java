/*
 * Sends packets to players over each player's network pipeline, which it gets from the API's
 * network handler. When compressPacket is set, createCompressedPacket first serializes each packet
 * into a fresh unpooled buffer, using getPacketId's value and the packet's own a output, and that
 * buffer is written in place of the packet object. Every send variant skips players without a
 * pipeline and null packets, writes all items and then flushes once. sendProtocolDependant also
 * runs the packet through fixers chosen by the player's protocol version before writing.
 */
package com.peldalio.modelengine.nms.v1_20_R3.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class NetworkUtils {

    /**
     * Defaults to true and changes only when updateConfigs reads the config property. It decides,
     * for every packet-based send, whether a serialized buffer or the packet object is written.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    /**
     * Each call backs the serializer with a new unpooled heap buffer, so nothing is shared between
     * calls.
     */
    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static int getPacketId(Packet<?> packet) {
        return EnumProtocol.b.b(EnumProtocolDirection.b).a(packet);
    }

    /**
     * The order matters: packetId goes to the serializer through k before packet.a adds the
     * packet's own data. readData below does the same without the id step.
     */
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        var packetId = getPacketId(packet);
        var serializer = createByteBuf();

        serializer.k(packetId);
        packet.a(serializer);

        return serializer;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        var serializer = createByteBuf();
        packet.a(serializer);
        return serializer;
    }

    /**
     * A null set is a no-op. The loop runs over a HashSet copy, so the caller's set itself is not
     * iterated while each player is sent to.
     */
    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null)
            return;

        for (var player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    /**
     * Nothing is written when the player has no pipeline. Null entries are skipped, so
     * send(player, a, null, b) writes two items. The flush runs once after all writes, even if
     * every entry was null.
     */
    public static void send(Player player, Packet<?>... packets) {
        var pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (var packet : packets)
                if (packet != null)
                    pipeline.write(createCompressedPacket(packet));
        } else {
            for (var packet : packets)
                if (packet != null)
                    pipeline.write(packet);
        }
        pipeline.flush();
    }

    /**
     * Behaves like the varargs set overload, but takes a list of packets.
     */
    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if (players == null)
            return;

        for (var player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    public static void send(Player player, List<Packet<?>> packets) {
        var pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (var packet : packets) {
                if (packet == null)
                    continue;

                pipeline.write(createCompressedPacket(packet));
            }
        } else {
            for (var packet : packets) {
                if (packet == null)
                    continue;

                pipeline.write(packet);
            }
        }
        pipeline.flush();
    }

    /**
     * Payloads are written as given, whatever compressPacket is set to. Null entries are skipped
     * and a single flush follows.
     */
    public static void send(Player player, PacketDataSerializer... payloads) {
        var pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        for (var payload : payloads)
            if (payload != null)
                pipeline.write(payload);

        pipeline.flush();
    }

    public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (players == null)
            return;

        for (var player : new HashSet<>(players)) {
            sendProtocolDependant(player, packet, fixers);
        }
    }

    public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        var pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // The protocol version is looked up by the player's UUID and handed to every fixer.
        var protocol = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());

        // A null packet returns before any write or flush. Fixers run in array order, and each one
        // receives the previous fixer's result. With fixers f1 and f2, the written packet is
        // f2.fix(protocol, f1.fix(protocol, packet)); with no fixers, the packet goes out
        // unchanged.
        if (compressPacket) {
            if (packet == null)
                return;

            for (var fixer : fixers) {
                packet = fixer.fix(protocol, packet);
            }
            pipeline.write(createCompressedPacket(packet));
        } else {
            if (packet == null)
                return;

            for (var fixer : fixers) {
                packet = fixer.fix(protocol, packet);
            }
            pipeline.write(packet);
        }
        pipeline.flush();
    }

    /**
     * Each item is serialized through its e() result in list order, and then a single 255 byte
     * closes the sequence. An empty list therefore yields just that one byte.
     */
    public static void pack(List<DataWatcher.Item<?>> values, PacketDataSerializer serializer) {
        for (var item : values) {
            item.e().a(serializer);
        }
        serializer.writeByte(255);
    }
}
