/*
 * Sends packets to players' Netty pipelines. When the static compressPacket flag is on, each
 * packet is first serialized into its own buffer with a one-byte id prefix; otherwise the packet
 * objects are written as they are. updateConfigs refreshes the flag, and every packet-taking send
 * reads it on each call. The Set overloads iterate over a HashSet copy, so the caller's set can
 * change without disturbing the loop. Each single-player send writes everything and then flushes
 * the pipeline once.
 */
package com.peldalio.modelengine.nms.v1_17_R1.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer;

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
	 * Starts true and stays true until updateConfigs runs; being static, one value governs every
	 * send.
	 */
	private static boolean compressPacket = true;

	protected static void updateConfigs() {
		compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
	}

	public static PacketDataSerializer createByteBuf() {
		return new PacketDataSerializer(Unpooled.buffer());
	}

	/**
	 * The result is boxed and may be null; createCompressedPacket treats null as a packet it
	 * cannot prefix.
	 */
	public static Integer getPacketId(Packet<?> packet) {
		return EnumProtocol.b.a(EnumProtocolDirection.b, packet);
	}

	/**
	 * Returns null when getPacketId gives null. Otherwise it returns a fresh unpooled buffer:
	 * writeByte stores only the low eight bits of the id, and packet.a then writes into the same
	 * buffer after that byte.
	 */
	@Nullable
	public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
		Integer packetId = getPacketId(packet);
		if (packetId == null) {
			return null;
		} else {
			PacketDataSerializer byteBuf = createByteBuf();
			byteBuf.writeByte(packetId);
			packet.a(byteBuf);
			return byteBuf;
		}
	}

	/**
	 * Like createCompressedPacket but with no id prefix; ServerboundInteractPacketWrapper uses it
	 * to feed its super constructor.
	 */
	public static PacketDataSerializer readData(Packet<?> packet) {
		PacketDataSerializer buf = createByteBuf();
		packet.a(buf);
		return buf;
	}

	/**
	 * A null set sends to nobody.
	 */
	public static void send(@Nullable Set<Player> players, Packet<?>... packets) {
		if (players == null) return;
		for (Player player : new HashSet<>(players))
			send(player, packets);
	}

	/**
	 * Players without a pipeline are skipped. Null packets are skipped, and in compressed mode so
	 * are packets with no id. flush runs even when nothing was written.
	 */
	public static void send(Player player, Packet<?>... packets) {
		ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
		if (pipeline == null) return;
		if (compressPacket) {
			for (Packet<?> packet : packets) {
				if (packet == null)
					continue;
				PacketDataSerializer packetBuf = createCompressedPacket(packet);
				if (packetBuf == null) continue;
				pipeline.write(packetBuf);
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

	/**
	 * Mirrors the array overload for a list of packets.
	 */
	public static void send(@Nullable Set<Player> players, List<Packet<?>> packetList) {
		if (players == null) return;
		for (Player player : new HashSet<>(players))
			send(player, packetList);
	}

	public static void send(Player player, List<Packet<?>> packetList) {
		ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
		if (pipeline == null) return;
		if (compressPacket) {
			for (Packet<?> packet : packetList) {
				if (packet == null)
					continue;
				PacketDataSerializer packetBuf = createCompressedPacket(packet);
				if (packetBuf == null) continue;
				pipeline.write(packetBuf);
			}
		} else {
			for (Packet<?> packet : packetList) {
				if (packet == null)
					continue;
				pipeline.write(packet);
			}
		}
		pipeline.flush();
	}

	public static void sendProtocolDependant(@Nullable Set<Player> players, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
		if (players == null) return;
		for (Player player : new HashSet<>(players))
			sendProtocolDependant(player, packet, fixers);
	}

	/**
	 * The player's protocol version is fetched once. Fixers run in array order, each receiving the
	 * previous result, so with fixers [f1, f2] the written packet is f2.fix(v, f1.fix(v, p)). A
	 * null packet returns before any write or flush.
	 */
	public static void sendProtocolDependant(Player player, @Nullable Packet<?> packet, PacketDataFixer... fixers) {
		ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
		if (pipeline == null)
			return;
		int protocolVersion = ModelEngineAPI.getPlayerProtocolVersion(player.getUniqueId());
		if (compressPacket) {
			if (packet == null) return;
			for (PacketDataFixer fixer : fixers) {
				packet = fixer.fix(protocolVersion, packet);
			}
			pipeline.write(createCompressedPacket(packet));
		} else {
			if (packet == null) return;
			for (PacketDataFixer fixer : fixers) {
				packet = fixer.fix(protocolVersion, packet);
			}
			pipeline.write(packet);
		}
		pipeline.flush();
	}

	/**
	 * Prebuilt buffers are written unchanged whatever compressPacket says; null entries are
	 * skipped.
	 */
	public static void send(Player player, PacketDataSerializer... packetDataSerializer) {
		ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
		if (pipeline == null) return;
		for (PacketDataSerializer packetBuf : packetDataSerializer) {
			if (packetBuf == null) continue;
			pipeline.write(packetBuf);
		}
		pipeline.flush();
	}
}
