// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayInArmAnimation): a player's swing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.EnumHand;

public class PacketPlayInArmAnimation implements Packet<PacketListenerPlayIn> {

    private final EnumHand a;

    public PacketPlayInArmAnimation(EnumHand hand) {
        this.a = hand;
    }

    @Override
    public String toString() {
        return "PacketPlayInArmAnimation";
    }
}
