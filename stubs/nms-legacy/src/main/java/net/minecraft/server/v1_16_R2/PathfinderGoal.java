// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.PathfinderGoal): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

public abstract class PathfinderGoal {
}
