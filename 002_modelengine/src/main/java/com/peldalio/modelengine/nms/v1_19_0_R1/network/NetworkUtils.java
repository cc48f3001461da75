/*
 * Builds scratch packet buffers and writes packets straight onto a player's Netty pipeline. When
 * compressPacket is set, send writes pre-serialized buffers that carry a leading id byte;
 * otherwise it writes the packet objects. It flushes once per call.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.network;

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
     * Defaults to true until updateConfigs copies the configured value.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // A null result makes createCompressedPacket return null, so send skips that packet.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer packetId = getPacketId(packet);
        if (packetId == null)
            return null;

        PacketDataSerializer buffer = createByteBuf();
        // The id is written as a single byte ahead of the packet body.
        buffer.writeByte(packetId);
        packet.a(buffer);
        return buffer;
    }

    /**
     * Serializes the packet so callers can read its fields back out, starting from the buffer's
     * beginning.
     */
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
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // Players without a pipeline receive nothing, and no error is raised.
        if (pipeline == null)
            return;

        if (compressPacket)
            for (Packet<?> packet : packets) {
                // Null entries in the varargs are skipped in both branches.
                if (packet == null) continue;
                PacketDataSerializer byteBuf = NetworkUtils.createCompressedPacket(packet);
                if (byteBuf != null)
                    pipeline.write(byteBuf);
            }
        else
            for (Packet<?> packet : packets) {
                if (packet != null)
                    pipeline.write(packet);
            }
        // One flush after all writes sends the whole batch together.
        pipeline.flush();
    }

    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // Buffers are written as they are, without the compressPacket check.
        for (PacketDataSerializer packet : packets)
            if (packet != null)
                pipeline.write(packet);
        pipeline.flush();
    }
}
