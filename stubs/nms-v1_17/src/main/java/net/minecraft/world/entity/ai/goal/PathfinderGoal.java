// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.ai.goal.PathfinderGoal, a mob's goal).
package net.minecraft.world.entity.ai.goal;

public abstract class PathfinderGoal {
}
