// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.EnumItemSlot): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public enum EnumItemSlot {
	MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
