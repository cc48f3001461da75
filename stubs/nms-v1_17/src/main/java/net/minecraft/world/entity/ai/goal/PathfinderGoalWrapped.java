// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped, a goal with its priority).
package net.minecraft.world.entity.ai.goal;

public class PathfinderGoalWrapped {

    private final int priority;
    private final PathfinderGoal goal;

    public PathfinderGoalWrapped(int priority, PathfinderGoal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** The wrapped goal. */
    public PathfinderGoal j() {
        return goal;
    }
}
