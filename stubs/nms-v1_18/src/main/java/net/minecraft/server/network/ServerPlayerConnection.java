// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.server.network.ServerPlayerConnection): what an entity tracker
// keeps of each player that sees the entity.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public interface ServerPlayerConnection {

    /** The player. */
    EntityPlayer e();

    /** Sends the packet. */
    void a(Packet<?> packet);
}
