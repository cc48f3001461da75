/*
 * Sends game packets to players' network pipelines, either as packet objects or as byte buffers
 * holding a one-byte id followed by the packet body, depending on a static flag. updateConfigs
 * sets that flag from configuration; until it runs, the buffer form is used. The set-based send
 * methods fan out to the per-player ones. Each per-player method looks up the player's pipeline,
 * writes every non-null item and then flushes once. sendProtocolDependant first runs the packet
 * through version-specific fixers.
 */
package com.peldalio.modelengine.nms.v1_19_R2.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;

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
     * Read by every packet-based send method, so a change through updateConfigs affects later
     * sends only.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    public static Integer getPacketId(Packet<?> packet) {
        // May return null; createCompressedPacket treats null as "no id" and produces no buffer.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer id = getPacketId(packet);
        if (id == null)
            return null;

        // Only the id's low 8 bits are written, as a single byte ahead of the body that packet.a
        // serializes into the same buffer.
        PacketDataSerializer out = createByteBuf();
        out.writeByte(id);
        packet.a(out);

        return out;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        // Same encoding as createCompressedPacket but without the id byte;
        // ServerboundInteractPacketWrapper uses it to rebuild a packet from another packet's
        // bytes.
        PacketDataSerializer buffer = createByteBuf();
        packet.a(buffer);
        return buffer;
    }

    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null)
            return;

        // Iterates over a copy, so changes to the caller's set while sending do not disturb the
        // loop.
        for (Player player : new HashSet<>(players))
            send(player, packets);
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // With no pipeline nothing is written and no flush happens.
        if (pipeline == null)
            return;

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet != null) {
                    PacketDataSerializer buf = createCompressedPacket(packet);
                    // A packet whose id lookup returns null is skipped without notice, while the
                    // rest are still sent.
                    if (buf != null)
                        pipeline.write(buf);
                }
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet != null)
                    pipeline.write(packet);
            }
        }
        // One flush after all writes, so the whole batch goes out together.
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

        // Same rules as the varargs overload: null packets, and packets without an id in buffer
        // mode, are skipped.
        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                PacketDataSerializer buf = createCompressedPacket(packet);
                if (buf == null)
                    continue;

                pipeline.write(buf);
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

    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // Prebuilt buffers are written as they are, whatever compressPacket says.
        for (PacketDataSerializer buf : packets) {
            if (buf != null)
                pipeline.write(buf);
        }
        pipeline.flush();
    }

    public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (players == null)
            return;

        for (Player player : new HashSet<>(players))
            sendProtocolDependant(player, packet, fixers);
    }

    public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;

        // Looked up before the null check, so a null packet still costs this lookup.
        int version = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if (compressPacket) {
            if (packet == null)
                return;

            // Fixers run in argument order, each getting the previous one's output; the buffer is
            // built from the final result.
            for (PacketDataFixer fixer : fixers)
                packet = fixer.fix(version, packet);
            PacketDataSerializer buf = createCompressedPacket(packet);
            if (buf != null)
                pipeline.write(buf);
        } else {
            // A null packet returns before any flush, so nothing at all is sent.
            if (packet == null)
                return;

            for (PacketDataFixer fixer : fixers)
                packet = fixer.fix(version, packet);
            pipeline.write(packet);
        }
        pipeline.flush();
    }

    public static void pack(List<DataWatcher.Item<?>> data, PacketDataSerializer byteBuf) {
        for (DataWatcher.Item<?> d : data)
            d.e().a(byteBuf);

        // A single 255 byte follows the items; it is written even when the list is empty.
        byteBuf.writeByte(255);
    }
}
