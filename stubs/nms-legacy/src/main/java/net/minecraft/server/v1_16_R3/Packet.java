// Stand-in for the 1.16.4-1.16.5 server internals (net.minecraft.server.v1_16_R3.Packet): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public interface Packet<T> {
}
