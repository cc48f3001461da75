// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PathfinderGoalWrapped): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class PathfinderGoalWrapped {
	private final PathfinderGoal goal;

	public PathfinderGoalWrapped(PathfinderGoal goal) {
		this.goal = goal;
	}

	public PathfinderGoal j() {
		return goal;
	}
}
