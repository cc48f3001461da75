/*
 * Sends packets to a player's Netty channel pipeline, either as packet objects or as buffers built
 * by writing the packet id and then the packet's own data into a fresh PacketDataSerializer. Which
 * form is used depends on the static compressPacket flag. Every send method reads that flag, and
 * only updateConfigs changes it. The Set overloads copy the set and delegate to the single-player
 * overloads. Those look up the pipeline through ModelEngineAPI's network handler, skip null
 * packets and flush after writing. sendProtocolDependant first runs the packet through
 * PacketDataFixers with the player's protocol version, and pack writes DataWatcher items followed
 * by a terminator byte.
 */
package com.peldalio.modelengine.nms.v1_20_R2.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;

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

    // When enabled, packets are written pre-serialized (id + payload) instead of as packet objects
    private static boolean compressPacket = true;
    /**
     * Until this runs, compressPacket keeps its initial value of true, so sends made before the
     * config is read use the serialized form.
     */
    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    /**
     * Unpooled.buffer() is a heap buffer that grows as bytes are written, so callers need not know
     * the packet size in advance.
     */
    public static PacketDataSerializer createByteBuf() {
        return new PacketDataSerializer(Unpooled.buffer());
    }

    /**
     * The value from this lookup is what createCompressedPacket writes first, before the packet
     * adds its own data.
     */
    public static int getPacketId(Packet<?> packet) {
        return EnumProtocol.b.b(EnumProtocolDirection.b).a(packet);
    }

    /**
     * The order is required: the id goes in through k before the packet's a appends its data to
     * the same buffer. The result is then written to the pipeline in place of the packet object.
     */
    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        int packetId = getPacketId(packet);
        PacketDataSerializer dataSerializer = createByteBuf();
        dataSerializer.k(packetId);
        packet.a(dataSerializer);
        return dataSerializer;
    }

    /**
     * This is the same as createCompressedPacket without the id, so the buffer holds only what the
     * packet's a writes. ServerboundInteractPacketWrapper uses it to build its superclass from an
     * incoming packet.
     */
    public static PacketDataSerializer readData(Packet<?> packet) {
        PacketDataSerializer dataSerializer = createByteBuf();
        packet.a(dataSerializer);
        return dataSerializer;
    }

    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if(players == null)
            return;
        // A null set sends nothing. Iterating a HashSet copy means changes to the caller's set
        // during sending cannot disturb this loop.
        for(Player player : new HashSet<>(players))
            send(player, packets);
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        // A player with no pipeline gets nothing written and no flush.
        if(pipeline == null)
            return;

        if(compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                pipeline.write(createCompressedPacket(packet));
            }
        } else {
            for(Packet<?> packet : packets) {
                if(packet == null)
                    continue;

                pipeline.write(packet);
            }
        }
        // One flush after the loop sends every written packet together, rather than flushing once
        // per packet.
        pipeline.flush();
    }

    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if(players == null)
            return;
        for(Player player : new HashSet<>(players))
            send(player, packets);
    }

    public static void send(Player player, List<Packet<?>> packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if(pipeline == null)
            return;

        if(compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null)
                    continue;

                pipeline.write(createCompressedPacket(packet));
            }
        } else {
            for(Packet<?> packet : packets) {
                if(packet == null)
                    continue;

                pipeline.write(packet);
            }
        }
        pipeline.flush();
    }

    /**
     * Buffers are written as they are, whatever compressPacket says, so no id is added here.
     */
    public static void send(Player player, PacketDataSerializer... serializers) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if(pipeline == null)
            return;
        
        for(PacketDataSerializer serializer : serializers) {
            if(serializer == null)
                continue;
            
            pipeline.write(serializer);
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

        // The version is read before the null check. Fixers run in array order, each taking the
        // previous result: with fixers A and B, the packet written is B.fix(version,
        // A.fix(version, packet)). A null packet returns without writing or flushing.
        int version = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if(compressPacket) {
            if (packet == null)
                return;

            for(PacketDataFixer fixer : fixers)
                packet = fixer.fix(version, packet);

            pipeline.write(createCompressedPacket(packet));
        } else {
            if(packet == null)
                return;

            for(PacketDataFixer fixer : fixers)
                packet = fixer.fix(version, packet);

            pipeline.write(packet);
        }
        pipeline.flush();
    }

    /**
     * Items are written in list order through each item's e(), and the closing 255 is written even
     * for an empty list, which then produces a single byte.
     */
    public static void pack(List<DataWatcher.Item<?>> items, PacketDataSerializer serializer) {
        for (DataWatcher.Item<?> data : items)
            data.e().a(serializer);
        // 255 marks the end of the entity data list
        serializer.writeByte(255);
    }
}
