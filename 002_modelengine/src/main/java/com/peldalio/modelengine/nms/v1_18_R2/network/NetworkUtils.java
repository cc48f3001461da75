/*
 * Static helpers that serialize packets and write them to a player's Netty pipeline. A
 * config-driven flag, refreshed by updateConfigs, decides how send(Player, Packet...) writes
 * packets. When set, each packet becomes a buffer holding its id byte followed by its body;
 * otherwise the packet objects are written directly. Every send writes all non-null items and then
 * flushes once, and does nothing when the player has no pipeline.
 */
package com.peldalio.modelengine.nms.v1_18_R2.network;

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
     * Defaults to true until updateConfigs reads COMPRESS_PACKET.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // Looks up the packet's id in the protocol table; null means the packet class is not
        // registered there.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer packetId = getPacketId(packet);
        // Unregistered packets yield null, and send skips them silently.
        if (packetId == null)
            return null;
        PacketDataSerializer byteBuf = createByteBuf();
        // The id is written with writeByte, one byte, before the body.
        byteBuf.writeByte(packetId);
        packet.a(byteBuf);
        return byteBuf;
    }

    /**
     * Returns a buffer holding the packet's serialized body, positioned at its start for reading
     * fields back.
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
        if (pipeline == null)
            return;
        // The flag is read on each call, so a config reload takes effect on the next send.
        if (compressPacket)
            for (Packet<?> packet : packets) {
                if (packet != null) {
                    PacketDataSerializer byteBuf = createCompressedPacket(packet);
                    if (byteBuf != null)
                        pipeline.write(byteBuf);
                }
            }
        else
            for (Packet<?> packet : packets)
                if (packet != null)
                    pipeline.write(packet);
        pipeline.flush();
    }

    /**
     * Buffers are written as-is regardless of compressPacket; the caller must already have
     * serialized them in the expected format.
     */
    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;
        for (PacketDataSerializer packet : packets)
            if (packet != null)
                pipeline.write(packet);
        pipeline.flush();
    }
}
