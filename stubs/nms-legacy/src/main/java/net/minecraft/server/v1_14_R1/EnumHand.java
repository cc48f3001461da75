// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.EnumHand): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public enum EnumHand {
	MAIN_HAND, OFF_HAND
}
