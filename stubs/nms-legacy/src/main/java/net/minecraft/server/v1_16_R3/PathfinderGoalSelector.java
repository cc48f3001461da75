// Stand-in for the 1.16.4-1.16.5 server internals (net.minecraft.server.v1_16_R3.PathfinderGoalSelector): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.LinkedHashSet;
import java.util.Set;

public class PathfinderGoalSelector {
	private final Set<PathfinderGoalWrapped> d = new LinkedHashSet<>();
}
