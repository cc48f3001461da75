// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.network.NetworkManager): the player's handler in the netty
// pipeline (k is its channel); packets sent go down the channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.Packet;

public class NetworkManager extends ChannelInboundHandlerAdapter {

    public Channel k;

    public NetworkManager(Channel channel) {
        this.k = channel;
    }

    /** Sends the packet. */
    public void a(Packet<?> packet) {
        if (k.isOpen())
            k.writeAndFlush(packet);
    }
}
