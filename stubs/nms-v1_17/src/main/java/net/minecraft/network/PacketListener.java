// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.PacketListener).
package net.minecraft.network;

public interface PacketListener {
}
