/*
 * Static helpers that build play-state packets and send them to players through their netty
 * pipeline. send writes Packet objects directly. When compressPacket is on, send first turns each
 * packet into a buffer with its id in front, via createCompressedPacket. compressPacket starts
 * true and updateConfigs refreshes it from config. readData and writeData move a packet's body to
 * and from a fresh buffer, and packMeta serializes data watcher items.
 */
package com.peldalio.modelengine.nms.v1_16_R3.network;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EnumProtocol;
import net.minecraft.server.v1_16_R3.EnumProtocolDirection;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class NetworkUtils {
	
	/**
	 * Read only by send(Player, Packet...); raw-buffer sends ignore it.
	 */
	private static boolean compressPacket = true;
	
	protected static void updateConfigs() {
		compressPacket = ConfigProperty.COMPRESS_PACKET.getBoolean();
	}
	
	public static PacketDataSerializer createByteBuf() {
		return new PacketDataSerializer(Unpooled.buffer());
	}

	/**
	 * Null when the packet class has no PLAY clientbound id; callers use this to skip or reroute
	 * the packet.
	 */
	public static Integer getPacketId(Packet<?> packet) {
		return EnumProtocol.PLAY.a(EnumProtocolDirection.CLIENTBOUND, packet);
	}

	public static void packMeta(List<DataWatcher.Item<?>> dirty, PacketDataSerializer meta) {
		try {
			DataWatcher.a(dirty, meta);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Serializes the packet id followed by the packet body into a raw buffer
	@Nullable
	public static PacketDataSerializer createCompressedPacket(Packet<?> packet) {
		Integer packetId = getPacketId(packet);
		if(packetId == null)
			return null;

		PacketDataSerializer buffer = createByteBuf();
		buffer.writeByte(packetId);
		try {
			// If the body write throws, the partly filled buffer is still returned rather than
			// null.
			packet.b(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}
	
	public static PacketDataSerializer readData(Packet<?> packet) {
		PacketDataSerializer buf = createByteBuf();
		try {
			packet.b(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}
	
	/**
	 * Fills the given packet from buf and returns the same instance, so a new packet can be built
	 * and read in one expression.
	 */
	public static <T extends Packet<?>> T writeData(T packet, PacketDataSerializer buf) {
		try {
			packet.a(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return packet;

	}
	
	public static void send(Set<Player> players, Packet<?>... packets) {
		for(Player player : players)
			send(player, packets);

	}
	
	public static void send(Player player, Packet<?>... packets) {
		ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
		// A player with no pipeline gets nothing, without any error.
		if(pipeline == null)
			return;

		if(compressPacket) {
			for(Packet<?> packet : packets) {
				// Null packets are skipped, and in this mode packets with no id are dropped as
				// well.
				if (packet!=null) {
					PacketDataSerializer byteBuf = createCompressedPacket(packet);
					if (byteBuf != null)
						pipeline.write(byteBuf);
				}
			}
		} else {
			for(Packet<?> packet : packets) {
				if(packet!=null)
					pipeline.write(packet);
			}
		}
		// All writes are queued first and flushed once, so each call makes a single flush.
		pipeline.flush();
		
	}
	
	/**
	 * Buffers are written as they are, whatever compressPacket is set to.
	 */
	public static void send(Player player, PacketDataSerializer... byteBufs) {
		ChannelPipeline pipeline = ModelEngineAPI.getNetworkHandler().getPipeline(player);
		if(pipeline == null)
			return;
		
		for(PacketDataSerializer byteBuf : byteBufs) {
			if(byteBuf != null)
				pipeline.write(byteBuf);
		}
		
		pipeline.flush();
		
	}
}
