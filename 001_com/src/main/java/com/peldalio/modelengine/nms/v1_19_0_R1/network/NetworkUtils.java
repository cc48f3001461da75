/*
 * Writes game packets straight into a player's Netty channel pipeline, either as packet objects
 * or, when the compress setting is on, as buffers holding the packet id as one byte followed by
 * the packet's own body. The set-based overloads copy the player set and hand each player to the
 * per-player overloads. Those look up the pipeline, skip null packets, write each packet and flush
 * once at the end. The compress flag is static state read by every send path and changes only when
 * updateConfigs runs.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.HashSet;
import java.util.Iterator;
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
     * Starts as true until updateConfigs first reads the config, and is read fresh on every send
     * call.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    /**
     * May yield null, which createCompressedPacket treats as a packet with no id.
     */
    public static Integer getPacketId(Packet<?> packet) {
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    /**
     * Returns null instead of a buffer when no id is found, so callers must check before writing.
     */
    @Nullable
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        Integer i = getPacketId(packet);
        if (i == null)
            return null;
        PacketDataSerializer buffer = createByteBuf();
        // writeByte keeps only the low eight bits of the int, and the packet then writes its body
        // into the same buffer after that byte.
        buffer.writeByte(i);
        packet.a(buffer);
        return buffer;
    }

    /**
     * Same serialization as createCompressedPacket but without the id byte; the interact wrapper
     * uses it to build a packet from another packet's bytes.
     */
    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer buffer = createByteBuf();
        packet.a(buffer);
        return buffer;
    }

    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null)
            return;
        // Iterating over a copy lets the caller's set change while sending without this loop
        // failing.
        for (Player player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // A player without a pipeline gets nothing, not even a flush.
        if (pipeline == null)
            return;
        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                PacketDataSerializer buffer = NetworkUtils.createCompressedPacket(packet);
                // Packets whose id cannot be found are skipped silently rather than sent
                // uncompressed.
                if (buffer == null)
                    continue;
                pipeline.write(buffer);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                pipeline.write(packet);
            }
        }
        // A single flush after all writes sends the whole batch together.
        pipeline.flush();
    }

    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if (players == null)
            return;
        for (Player player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    /**
     * List form of the varargs overload, with the same null skipping and single flush.
     */
    public static void send(Player player, List<Packet<?>> packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;
        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;
                PacketDataSerializer buffer = NetworkUtils.createCompressedPacket(packet);
                if (buffer == null)
                    continue;
                pipeline.write(buffer);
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

    public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (players == null)
            return;
        for (Player player : new HashSet<>(players))
            sendProtocolDependant(player, packet, fixers);
    }

    /**
     * Each fixer gets the player's protocol version and the packet returned by the previous fixer,
     * so fixer order matters and only the last result is written.
     */
    public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null)
            return;
        int playerVersion = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if (compressPacket) {
            if (packet == null)
                return;
            for (PacketDataFixer f : fixers)
                packet = f.fix(playerVersion, packet);
            pipeline.write(NetworkUtils.createCompressedPacket(packet));
        } else {
            if (packet == null)
                return;
            for (PacketDataFixer f : fixers)
                packet = f.fix(playerVersion, packet);
            pipeline.write(packet);
        }
        pipeline.flush();
    }

    /**
     * Writes prepared buffers as they are, whatever the compress flag says, so the caller chooses
     * the format.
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
