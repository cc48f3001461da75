// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketListenerPlayIn): the handler of the
// packets a player sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface PacketListenerPlayIn extends PacketListener {

    void a(PacketPlayInUseEntity packet);
}
