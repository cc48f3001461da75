// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.NetworkManager): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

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
