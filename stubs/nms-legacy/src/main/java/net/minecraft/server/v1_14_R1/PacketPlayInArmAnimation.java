// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.PacketPlayInArmAnimation): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public class PacketPlayInArmAnimation {
}
