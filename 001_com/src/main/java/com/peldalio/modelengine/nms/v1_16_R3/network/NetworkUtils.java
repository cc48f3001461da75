/*
 * Helpers to serialize server packets to buffers and to write packets into players' channel
 * pipelines. readData and writeData move a packet's fields through a fresh unpooled buffer, which
 * the channel handler uses to read fields and to build changed packets. The send overloads write
 * either packet objects or, when the compress-packet config flag is on, buffers holding the packet
 * id byte and the serialized body, then flush once per player. The set-based overloads loop over a
 * copy of the set and call the single-player version for each player.
 */
package com.peldalio.modelengine.nms.v1_16_R3.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EnumProtocol;
import net.minecraft.server.v1_16_R3.EnumProtocolDirection;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class NetworkUtils {

    /**
     * Stays true until updateConfigs reads the configured value, and is read on every send.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    /**
     * Backed by an unpooled heap buffer that grows as needed.
     */
    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    /**
     * Looks up the id of a clientbound PLAY packet, or null when the packet class is not
     * registered in that protocol.
     */
    public static Integer getPacketId(Packet<?> packet) {
        return EnumProtocol.PLAY.a(EnumProtocolDirection.CLIENTBOUND, packet);
    }

    /**
     * Writes the dirty watcher items into the given buffer. An IOException is printed and not
     * thrown, so the buffer may be left partly written.
     */
    public static void packMeta(List<DataWatcher.Item<?>> dirty, PacketDataSerializer meta) {
        try {
            DataWatcher.a(dirty, meta);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the packet has no PLAY id. The id is written as one byte before the
     * body, and if serialization fails the partly written buffer is still returned.
     */
    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer packetId = NetworkUtils.getPacketId(packet);
        if (packetId == null)
            return null;

        PacketDataSerializer bb = NetworkUtils.createByteBuf();

        bb.writeByte(packetId);
        try {
            packet.b(bb);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bb;
    }

    /**
     * Each call serializes the packet again into a new buffer whose reader index is at the start,
     * so callers read fields in the packet's own write order.
     */
    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        try {
            packet.b(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Loads the packet's fields from the buffer into the given instance, overwriting them, and
     * returns that same instance for chaining.
     */
    public static <T extends Packet<?>> T writeData(T packet, PacketDataSerializer buf) {
        try {
            packet.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return packet;
    }
    
    /**
     * Does nothing for a null set. It loops over a copy, so changes to the set during sending do
     * not affect the loop.
     */
    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null)
            return;

        for (Player player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    /**
     * Players without a pipeline get nothing. Null packets are skipped, and in compressed mode so
     * are packets with no id. One flush follows all the writes.
     */
    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                PacketDataSerializer byteBuf = createCompressedPacket(packet);
                if (byteBuf == null)
                    continue;

                pipeline.write(byteBuf);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                pipeline.write(packet);
            }
        }

        pipeline.flush();
    }

    /**
     * List form of the set overload above, with the same null handling and copy.
     */
    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if (players == null)
            return;

        for (Player player : new HashSet<>(players)) {
            send(player, packets);
        }
    }
    
    /**
     * Same rules as the varargs version, for a list of packets.
     */
    public static void send(Player player, List<Packet<?>> packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                PacketDataSerializer byteBuf = createCompressedPacket(packet);
                if (byteBuf == null)
                    continue;
                
                pipeline.write(byteBuf);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                pipeline.write(packet);
            }
        }
        
        pipeline.flush();
    }

    /**
     * Does nothing for a null set, and sends to each player in a copy of it.
     */
    public static void sendProtocolDependant(@Nullable Set<Player> players, FakeAreaEffectCloud fakeEntity, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (players == null)
            return;

        for (Player player : new HashSet<>(players)) {
            sendProtocolDependant(player, fakeEntity, packet, fixers);
        }
    }

    /**
     * Fixers run in the given order, each getting the previous fixer's output and the player's
     * protocol version, so one packet can be adjusted per client version. A null packet returns
     * before any write or flush.
     */
    public static void sendProtocolDependant(Player player, FakeAreaEffectCloud fakeEntity, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        int version = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if (compressPacket) {
            if (packet == null)
                return;

            for (PacketDataFixer fixer : fixers) {
                packet = fixer.fix(version, fakeEntity, packet);
            }
            pipeline.write(NetworkUtils.createCompressedPacket(packet));
        } else {
            if (packet == null)
                return;

            for (PacketDataFixer fixer : fixers) {
                packet = fixer.fix(version, fakeEntity, packet);
            }
            pipeline.write(packet);
        }

        pipeline.flush();
    }

    /**
     * Prebuilt buffers are written as they are, whatever the compress flag says. Null entries are
     * skipped and one flush follows.
     */
    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        for (PacketDataSerializer packet : packets) {
            if (packet != null)
                pipeline.write(packet);
        }

        pipeline.flush();
    }
}
