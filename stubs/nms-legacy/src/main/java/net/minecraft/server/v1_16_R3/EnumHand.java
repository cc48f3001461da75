// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EnumHand): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public enum EnumHand {
	MAIN_HAND, OFF_HAND
}
