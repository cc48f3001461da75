/*
 * Turns server packets into byte buffers and writes them to a player's Netty pipeline. The send
 * overloads get the pipeline from the API's network handler. They then write each packet as it is
 * or, when the shared compressPacket flag is on, first encode it into a buffer that starts with
 * its id. updateConfigs sets that flag from config.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.network;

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
    /**
     * Starts true, so packets are encoded into buffers until updateConfigs has read the setting.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // A null result means no id was found, and createCompressedPacket then returns null so the
        // packet is dropped.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer packetId = getPacketId(packet);
        if (packetId == null)
            return null;
        PacketDataSerializer buf = createByteBuf();
        // The id byte is written before packet.a is called, so the buffer begins with the id.
        buf.writeByte(packetId);
        packet.a(buf);
        return buf;
    }

    /**
     * Like createCompressedPacket, but with no id byte in front.
     */
    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer buf = createByteBuf();
        packet.a(buf);
        return buf;
    }

    public static void send(Set<Player> players, Packet<?>... packets) {
        // Each player goes through the single-player send, so in compressed mode every packet is
        // encoded again for each player.
        for (Player player : players)
            send(player, packets);
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // With no pipeline, nothing is written or flushed.
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet != null) {
                    PacketDataSerializer byteBuf = createCompressedPacket(packet);
                    if (byteBuf != null)
                        pipeline.write(byteBuf);
                }
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet != null)
                    pipeline.write(packet);
            }
        }

        // One flush after all writes sends the batch together; without it the writes would stay
        // queued.
        pipeline.flush();
    }

    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // Buffers are written as given, with no id added and no check of the compressPacket flag.
        for (PacketDataSerializer packet : packets)
            if (packet != null)
                pipeline.write(packet);

        pipeline.flush();
    }
}
