/*
 * Sends packets to players' Netty pipelines, either as packet objects or, when the compress-packet
 * config flag is on, as buffers holding a one-byte packet id followed by the packet's serialized
 * body. Each send overload first asks the network handler for the player's pipeline and does
 * nothing without one. It skips null packets, writes the rest, then flushes once. Set overloads
 * fan out to the per-player overloads, and sendProtocolDependant first runs the packet through
 * protocol-version fixers.
 */
package com.peldalio.modelengine.nms.v1_19_R3.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;

import io.netty.buffer.ByteBuf;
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
     * Chooses the wire form used by the Packet-based send methods; it starts true and changes only
     * when updateConfigs runs, so a config change applies from the next send after that.
     */
    private static boolean compressPacket = true;

    protected static void updateConfigs() {
        compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
    }

    public static PacketDataSerializer createByteBuf() {
        final ByteBuf buf = Unpooled.buffer();
        return new PacketDataSerializer(buf);
    }

    public static int getPacketId(final Packet<?> packet) {
        // Looks up the packet's class in the EnumProtocol.b table for direction
        // EnumProtocolDirection.b, giving the numeric id that createCompressedPacket puts in front
        // of the body.
        return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
    }

    public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
        final int packetId = getPacketId(packet);

        final PacketDataSerializer byteBuf = createByteBuf();
        // writeByte keeps only the low eight bits of the id, so the buffer starts with exactly one
        // id byte, followed by the body that packet.a writes.
        byteBuf.writeByte(packetId);
        packet.a(byteBuf);

        return byteBuf;
    }

    public static PacketDataSerializer readData(Packet<?> packet) {
        // Unlike createCompressedPacket, this writes no id, so the buffer holds only the body,
        // which ServerboundInteractPacketWrapper reads back through its superclass constructor.
        PacketDataSerializer byteBuf = createByteBuf();
        packet.a(byteBuf);

        return byteBuf;
    }


    public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
        if (players == null) {
            return;
        }

        // Iterating over a copy means changes made to the given set while packets are written do
        // not disturb this loop; a null set sends nothing.
        for (final Player player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    public static void send(Player player, Packet<?>... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null) {
            return;
        }

        // With the flag on, each packet is serialized here and the raw buffer is written;
        // otherwise the packet object itself goes to the pipeline.
        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null) {
                    continue;
                }

                final PacketDataSerializer byteBuf = createCompressedPacket(packet);
                pipeline.write(byteBuf);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null) {
                    continue;
                }

                pipeline.write(packet);
            }
        }
        // A single flush after all writes sends the batch together, and it runs even when every
        // packet was null.
        pipeline.flush();
    }

    public static void send(@Nullable Set<Player> players, List<Packet<?>> packets) {
        if (players == null) {
            return;
        }

        for (Player player : new HashSet<>(players)) {
            send(player, packets);
        }
    }

    public static void send(Player player, List<Packet<?>> packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null) {
            return;
        }

        if (compressPacket) {
            for (Packet<?> packet : packets) {
                if (packet == null) {
                    continue;
                }

                final PacketDataSerializer byteBuf = createCompressedPacket(packet);
                pipeline.write(byteBuf);
            }
        } else {
            for (Packet<?> packet : packets) {
                if (packet == null) {
                    continue;
                }

                pipeline.write(packet);
            }
        }
        pipeline.flush();
    }

    public static void send(Player player, PacketDataSerializer... packets) {
        ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null) {
            return;
        }

        // These buffers are written unchanged regardless of compressPacket, and no id byte is
        // added here, so a buffer from readData goes out without one.
        for (PacketDataSerializer packet : packets) {
            if (packet == null) {
                continue;
            }

            pipeline.write(packet);
        }
        pipeline.flush();
    }

    public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        if (players == null) {
            return;
        }

        for (final Player player : new HashSet<>(players)) {
            sendProtocolDependant(player, packet, fixers);
        }
    }

    public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
        final ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
        if (pipeline == null) {
            return;
        }

        final int protocolVersion = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
        if (compressPacket) {
            if (packet == null) {
                return;
            }

            // Fixers run in the given order, each receiving the previous result, so with fixers A
            // and B the packet sent is B.fix(v, A.fix(v, packet)); a null packet has already
            // returned without a flush.
            for (PacketDataFixer fixer : fixers) {
                packet = fixer.fix(protocolVersion, packet);
            }

            final PacketDataSerializer byteBuf = NetworkUtils.createCompressedPacket(packet);
            pipeline.write(byteBuf);
        } else {
            if (packet == null) {
                return;
            }

            for (PacketDataFixer fixer : fixers) {
                packet = fixer.fix(protocolVersion, packet);
            }

            pipeline.write(packet);
        }
        pipeline.flush();
    }

    public static void pack(List<DataWatcher.Item<?>> dirtyList, PacketDataSerializer serializer) {
        // Each dirty item serializes itself in list order, so an empty list produces just the
        // single marker byte.
        for (DataWatcher.Item<?> item : dirtyList) {
            item.e().a(serializer);
        }

        // end-of-metadata marker
        serializer.writeByte(255);
    }
}
