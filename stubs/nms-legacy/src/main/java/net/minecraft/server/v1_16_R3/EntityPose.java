// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityPose): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public enum EntityPose {
	STANDING
}
