// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.PathfinderGoalSelector): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

import java.util.LinkedHashSet;
import java.util.Set;

public class PathfinderGoalSelector {
	private final Set<PathfinderGoalWrapped> d = new LinkedHashSet<>();
}
