// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PathfinderGoalSelector): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.LinkedHashSet;
import java.util.Set;

public class PathfinderGoalSelector {
	private final Set<PathfinderGoalWrapped> d = new LinkedHashSet<>();
}
