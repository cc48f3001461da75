// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.Packet): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public interface Packet<T> {
}
