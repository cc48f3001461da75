// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EnumItemSlot): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public enum EnumItemSlot {
	MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
