/*
 * Writes game packets straight into a player's netty pipeline. A static flag, read from config by
 * updateConfigs, decides how each packet is written: either as the Packet object itself, or
 * pre-serialized into a fresh buffer that starts with the packet's id byte. The Set overloads
 * iterate a copy of the set and pass each player to the single-player overload. That overload
 * looks up the pipeline, writes every non-null packet and flushes once. sendProtocolDependant
 * first runs the packet through the given fixers, using the player's protocol version.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_19_1_R1.PacketDataFixer;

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
     * Starts true, so packets are pre-serialized until updateConfigs has read the config value;
     * every Packet-based send overload reads it.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // May return null; createCompressedPacket then returns null too, and the send loops skip
        // that packet.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer id = getPacketId(packet);
        if (id == null) return null;

        PacketDataSerializer buf = createByteBuf();
        // The id is written as a single byte, ahead of the body that packet.a(buf) writes next.
        buf.writeByte(id);
        packet.a(buf);
        return buf;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer data = createByteBuf();
        packet.a(data);
        return data;
    }

    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if(players == null)
            return;

        // Iterates a snapshot, so the caller's set itself is never iterated while packets are
        // written.
        for(Player player : new HashSet<>(players))
            send(player, packets);
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // With no pipeline for this player, nothing is written and no flush happens.
        if(pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;

                PacketDataSerializer serializer = createCompressedPacket(packet);
                if (serializer == null) continue;
                pipeline.write(serializer);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;
                pipeline.write(packet);
            }
        }

        // A single flush after all the writes sends the batch together; null packets and packets
        // without an id are left out of it.
        pipeline.flush();
    }

    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if (players == null)
            return;

        for (Player player : new HashSet<>(players))
            send(player, packets);
    }

    public static void send(Player player, List<Packet<?>> packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;

                PacketDataSerializer serializer = createCompressedPacket(packet);
                if (serializer == null) continue;
                pipeline.write(serializer);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;

                pipeline.write(packet);
            }
        }

        pipeline.flush();
    }

    public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if(players == null)
            return;

        for(Player player : new HashSet<>(players))
            sendProtocolDependant(player, packet, fixers);
    }

    public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if(pipeline == null)
            return;

        int protocol = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if (compressPacket) {
            if(packet == null)
                return;

            // Fixers run in array order, each receiving the previous one's result; with no fixers
            // the packet goes out unchanged.
            for(PacketDataFixer fixer : fixers)
                packet = fixer.fix(protocol, packet);
            pipeline.write(createCompressedPacket(packet));
        } else {
            if(packet == null)
                return;

            for(PacketDataFixer fixer : fixers)
                packet = fixer.fix(protocol, packet);
            pipeline.write(packet);
        }
        pipeline.flush();
    }

    /**
     * Buffers that are already serialized are written as they are, whatever compressPacket says;
     * null entries are skipped, and one flush follows.
     */
    public static void send(Player player, PacketDataSerializer... serializers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        for (PacketDataSerializer serializer : serializers) {
            if (serializer == null) continue;
            pipeline.write(serializer);
        }

        pipeline.flush();
    }
}
