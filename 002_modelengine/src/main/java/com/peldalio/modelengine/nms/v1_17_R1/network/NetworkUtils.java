/*
 * Builds packet buffers and writes packets straight to a player's channel pipeline. When
 * compressPacket is on, send serializes each packet into a buffer prefixed with its id instead of
 * writing the packet object. That flag defaults to true and is refreshed from config by
 * updateConfigs.
 */
package com.peldalio.modelengine.nms.v1_17_R1.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.Set;

import net.minecraft.network.EnumProtocol;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.Packet;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class NetworkUtils {

    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // The result may be null, which createCompressedPacket treats as a packet with no id.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer packetId = getPacketId(packet);
        if (packetId == null)
            return null;

        PacketDataSerializer buffer = createByteBuf();
        // The id is written as a single byte ahead of the packet's own serialized fields.
        buffer.writeByte(packetId);
        packet.a(buffer);
        return buffer;
    }

    /**
     * Returns a buffer holding the packet's serialized fields, ready to be read back field by
     * field.
     */
    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer buf = createByteBuf();
        packet.a(buf);
        return buf;
    }

    public static void send(Set<Player> players, Packet<?>... packets) {
        for (Player player : players) {
            send(player, packets);
        }
    }

    public static void send(Player player, Packet<?>... packets) {
        // Players without a pipeline get nothing, and there is no flush.
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // Null entries and packets with no id are skipped. Everything else is written first and
        // then flushed once at the end.
        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                PacketDataSerializer byteBuf = createCompressedPacket(packet);
                if (byteBuf != null) {
                    pipeline.write(byteBuf);
                }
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
     * These buffers are written as they are, with no compression step. Null entries are skipped.
     */
    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        for (PacketDataSerializer packet : packets) {
            if (packet == null)
                continue;

            pipeline.write(packet);
        }

        pipeline.flush();
    }
}
