/*
 * Sends server packets to players by writing them onto each player's Netty channel pipeline. A
 * static flag read from config picks the form: when set, each packet is first serialized into a
 * buffer that starts with its getPacketId byte, and that buffer is written; otherwise the packet
 * object itself is written. Set-based overloads fan out to the per-player ones over a copy of the
 * set, and per-player sends write all their packets before a single flush.
 */
package com.peldalio.modelengine.nms.v1_18_R2.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_18_R2.PacketDataFixer;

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
     * Starts true, so packets go out as pre-serialized buffers until updateConfigs reads the
     * config; only sends issued after that call see the new value.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // Returned boxed so a null result can pass through; createCompressedPacket treats null as
        // having no id and drops the packet.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer id = getPacketId(packet);
        if (id == null) return null;
        PacketDataSerializer data = createByteBuf();
        // The id takes a single byte ahead of the packet body, so a reader must take the first
        // byte as the id before decoding the rest.
        data.writeByte(id);
        packet.a(data);
        return data;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        // Same serialization as createCompressedPacket but without the leading id byte;
        // ServerboundInteractPacketWrapper uses it to build a packet from another packet's bytes.
        PacketDataSerializer data = createByteBuf();
        packet.a(data);
        return data;
    }

    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null) return;
        // Loops over a HashSet copy, so the caller's set is not iterated directly while packets
        // are written; a null set sends nothing.
        for (Player p : new HashSet<>(players))
            send(p, packets);
    }

    public static void send(Player p, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(p);
        if (pipeline == null) return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;
                PacketDataSerializer data = createCompressedPacket(packet);
                // In this mode packets without an id are skipped silently, while the raw-object
                // branch below writes them unchanged.
                if (data == null) continue;
                pipeline.write(data);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;
                pipeline.write(packet);
            }
        }
        // One flush after all writes sends the batch together; it runs even when every entry was
        // null or skipped.
        pipeline.flush();
    }

    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if (players == null) return;
        for (Player p : new HashSet<>(players))
            send(p, packets);
    }

    public static void send(Player p, List<Packet<?>> packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(p);
        if (pipeline == null) return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null) continue;
                PacketDataSerializer data = createCompressedPacket(packet);
                if (data == null) continue;
                pipeline.write(data);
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
        if (players == null) return;
        for (Player p : new HashSet<>(players))
            sendProtocolDependant(p, packet, fixers);
    }

    public static void sendProtocolDependant(Player p, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(p);
        if (pipeline == null) return;

        int version = ModelEngineAPI.getPlayerProtocolVersion(p.getUniqueId());
        if (compressPacket) {
            if (packet == null) return;
            // Fixers run in array order, each receiving the previous result: with fixers f1, f2
            // the sent packet is f2.fix(version, f1.fix(version, packet)). The version is read per
            // player, so recipients in the set overload can get differently fixed packets.
            for (PacketDataFixer fixer : fixers)
                packet = fixer.fix(version, packet);
            pipeline.write(NetworkUtils.createCompressedPacket(packet));
        } else {
            if (packet == null) return;
            for (PacketDataFixer fixer : fixers)
                packet = fixer.fix(version, packet);
            pipeline.write(packet);
        }
        pipeline.flush();
    }

    public static void send(Player p, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(p);
        if (pipeline == null) return;

        // Buffers are written as given whatever compressPacket says, because they are already
        // serialized; null entries are skipped.
        for (PacketDataSerializer data : packets) {
            if (data == null) continue;
            pipeline.write(data);
        }
        pipeline.flush();
    }
}
