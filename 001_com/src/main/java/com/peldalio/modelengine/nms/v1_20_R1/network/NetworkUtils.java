/*
 * Sends Minecraft packets to players by writing them onto each player's Netty pipeline, which
 * comes from ModelEngineAPI's network handler. A static compressPacket flag, refreshed by
 * updateConfigs, chooses whether packets go out as objects or as byte buffers headed by the packet
 * id. The set overloads copy the set and fan out to the per-player overloads. Those skip null
 * packets and flush once after all writes. sendProtocolDependant chains PacketDataFixer steps
 * against each player's protocol version before sending.
 */
package com.peldalio.modelengine.nms.v1_20_R1.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.HashSet;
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
     * Starts true, so packets go out as buffers until updateConfigs has read COMPRESS_PACKET. It
     * is static and shared by every send call.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static int getPacketId(Packet<?> packet) {
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        int packetId = getPacketId(packet);
        PacketDataSerializer byteBuf = createByteBuf();
        // Netty's writeByte keeps only the low 8 bits of packetId, and the id goes first, ahead of
        // whatever packet.a adds.
        byteBuf.writeByte(packetId);
        packet.a(byteBuf);
        return byteBuf;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer byteBuf = createByteBuf();
        // Same as createCompressedPacket but with no id byte. ServerboundInteractPacketWrapper
        // hands this buffer to its superclass constructor.
        packet.a(byteBuf);
        return byteBuf;
    }

    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null)
            return;

        // Iterates a copy, so the caller's set can change during sending without disturbing this
        // loop. A null set sends nothing.
        for (Player player : new HashSet<>(players))
            send(player, packets);
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // A player with no pipeline gets nothing, not even a flush.
        if (pipeline == null)
            return;

        if (compressPacket)
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                pipeline.write(createCompressedPacket(packet));
            }
        else
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                pipeline.write(packet);
            }
        // One flush after all writes, so the packets of one call are pushed together. It still
        // runs when the array is empty or every element was null.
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

        if (compressPacket)
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                pipeline.write(createCompressedPacket(packet));
            }
        else
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                pipeline.write(packet);
            }
        pipeline.flush();
    }

    public static void send(Player player, PacketDataSerializer... data) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // Buffers are written as given, ignoring compressPacket.
        for (PacketDataSerializer packet : data) {
            if (packet == null)
                continue;
            pipeline.write(packet);
        }
        pipeline.flush();
    }

    public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (players == null)
            return;

        // Each player starts from the same unfixed packet, because the fixer loop only reassigns
        // its own parameter.
        for (Player player : new HashSet<>(players))
            sendProtocolDependant(player, packet, fixers);
    }

    public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        int protocol = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if (compressPacket) {
            // A null packet returns before the flush, unlike in the send overloads.
            if (packet == null)
                return;

            // Fixers run in array order, each receiving the previous result. With fixers A then B,
            // the packet sent is B.fix(protocol, A.fix(protocol, packet)).
            for (PacketDataFixer fixer : fixers) {
                packet = fixer.fix(protocol, packet);
            }

            pipeline.write(createCompressedPacket(packet));
        } else {
            if (packet == null)
                return;

            for (PacketDataFixer fixer : fixers) {
                packet = fixer.fix(protocol, packet);
            }

            pipeline.write(packet);
        }
        pipeline.flush();
    }

    /**
     * Hands the serializer to each item's e() value in list order, then writes a trailing 255
     * byte, even for an empty list.
     */
    public static void pack(List<DataWatcher.Item<?>> list, PacketDataSerializer serializer) {
        for (DataWatcher.Item<?> dataWatcherObject : list) {
            dataWatcherObject.e().a(serializer);
        }
        serializer.writeByte(255);
    }
}
