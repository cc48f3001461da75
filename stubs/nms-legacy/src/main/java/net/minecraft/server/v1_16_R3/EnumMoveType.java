// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EnumMoveType): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public enum EnumMoveType {
	SELF
}
