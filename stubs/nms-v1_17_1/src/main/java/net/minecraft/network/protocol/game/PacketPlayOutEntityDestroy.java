// Stand-in for the Minecraft server internals of 1.17.1 (net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy): the ids
// of the entities gone.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet<PacketListenerPlayOut> {

    private final IntList a;

    public PacketPlayOutEntityDestroy(int... ids) {
        this.a = new IntArrayList(ids);
    }

    public IntList b() {
        return a;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityDestroy id=" + String.join(",", a.intStream().mapToObj(String::valueOf).toList());
    }
}
