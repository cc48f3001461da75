// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.EnumItemSlot): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public enum EnumItemSlot {
	MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
