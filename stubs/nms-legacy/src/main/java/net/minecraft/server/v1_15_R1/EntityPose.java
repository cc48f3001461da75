// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.EntityPose): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public enum EntityPose {
	STANDING
}
