/*
 * Sends game packets to players through each player's channel pipeline, either as packet objects
 * or as ready byte buffers. When the static compressPacket flag is on, each packet becomes a fresh
 * buffer that starts with the id from getPacketId, followed by whatever the packet's a method puts
 * into it; when it is off, packet objects are written as they are. updateConfigs refreshes the
 * flag from configuration, and every later send uses the new mode.
 */
package com.peldalio.modelengine.nms.v1_18_R1.network;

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
     * Stays true until updateConfigs first runs.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    /**
     * May return null, which createCompressedPacket checks before building a buffer.
     */
    public static Integer getPacketId(Packet<?> packet) {
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer packetId = getPacketId(packet);
        // A null result makes send skip this packet without writing anything.
        if (packetId == null)
            return null;
        PacketDataSerializer buf = createByteBuf();
        // writeByte keeps only the low 8 bits, so an id of 300 is written as 44.
        buf.writeByte(packetId);
        packet.a(buf);
        return buf;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer buf = createByteBuf();
        packet.a(buf);
        return buf;
    }

    public static void send(Set<Player> players, Packet<?>... packets) {
        for (Player player : players)
            send(player, packets);
    }

    public static void send(Player player, Packet<?>... packets) {
        // With no pipeline, nothing is written or flushed for this player.
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                PacketDataSerializer byteBuf = createCompressedPacket(packet);
                if (byteBuf != null)
                    pipeline.write(byteBuf);
            }

        } else {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                pipeline.write(packet);
            }
        }
        // The writes above are only queued, and this single flush sends them all together.
        pipeline.flush();
    }

    /**
     * Buffers are written unchanged, whatever compressPacket is set to.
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
