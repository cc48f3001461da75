// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.PacketListener).
package net.minecraft.network;

public interface PacketListener {
}
