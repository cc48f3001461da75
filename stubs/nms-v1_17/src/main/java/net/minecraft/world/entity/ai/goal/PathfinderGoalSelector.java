// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.ai.goal.PathfinderGoalSelector): the goals,
// in the field d the plug-in reads by name.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;

public class PathfinderGoalSelector {

    private final Set<PathfinderGoalWrapped> d = new LinkedHashSet<>();
}
