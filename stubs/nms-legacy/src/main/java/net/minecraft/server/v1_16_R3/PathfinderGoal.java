// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PathfinderGoal): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public abstract class PathfinderGoal {
}
