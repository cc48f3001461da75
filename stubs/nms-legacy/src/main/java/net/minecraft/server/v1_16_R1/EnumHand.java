// Stand-in for the 1.16.1 server internals (net.minecraft.server.v1_16_R1.EnumHand): only the members this plug-in calls.
package net.minecraft.server.v1_16_R1;

public enum EnumHand {
	MAIN_HAND, OFF_HAND
}
