// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.NetworkManager): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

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
