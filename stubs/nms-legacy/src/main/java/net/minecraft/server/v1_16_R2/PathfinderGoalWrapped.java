// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.PathfinderGoalWrapped): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

public class PathfinderGoalWrapped {
	private final PathfinderGoal goal;

	public PathfinderGoalWrapped(PathfinderGoal goal) {
		this.goal = goal;
	}

	public PathfinderGoal j() {
		return goal;
	}
}
