// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy): one entity
// id, in the field a the plug-in reads by name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet<PacketListenerPlayOut> {

    private final int a;

    public PacketPlayOutEntityDestroy(int id) {
        this.a = id;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityDestroy id=" + a;
    }
}
