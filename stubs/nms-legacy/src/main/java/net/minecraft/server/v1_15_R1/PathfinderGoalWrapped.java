// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.PathfinderGoalWrapped): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public class PathfinderGoalWrapped {
	private final PathfinderGoal goal;

	public PathfinderGoalWrapped(PathfinderGoal goal) {
		this.goal = goal;
	}

	public PathfinderGoal j() {
		return goal;
	}
}
