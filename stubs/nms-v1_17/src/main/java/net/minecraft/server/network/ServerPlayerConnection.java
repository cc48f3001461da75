// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.server.network.ServerPlayerConnection): what an entity tracker
// keeps of each player that sees the entity.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public interface ServerPlayerConnection {

    /** The player. */
    EntityPlayer d();

    void sendPacket(Packet<?> packet);
}
