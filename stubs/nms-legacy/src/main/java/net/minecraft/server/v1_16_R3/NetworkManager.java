// Stand-in for the server internals (net.minecraft.server.v1_16_R3.NetworkManager): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;

/** A player's connection in the channel's pipeline; packets pass through it both ways. */
public class NetworkManager extends ChannelDuplexHandler {
	public final Channel channel;

	public NetworkManager(Channel channel) {
		this.channel = channel;
	}

	public void sendPacket(Packet<?> packet) {
		channel.writeAndFlush(packet);
	}
}
