// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayInBlockDig): a player's dig or
// drop action.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayInBlockDig implements Packet<PacketListenerPlayIn> {

    private final EnumPlayerDigType c;

    public PacketPlayInBlockDig(EnumPlayerDigType type) {
        this.c = type;
    }

    public EnumPlayerDigType d() {
        return c;
    }

    @Override
    public String toString() {
        return "PacketPlayInBlockDig " + c;
    }

    /** a start, b abort, c stop destroying; d drop all items, e drop item; f release use item, g swap held items. */
    public enum EnumPlayerDigType {
        a, b, c, d, e, f, g
    }
}
