// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.level.pathfinder.PathEntity, a path of nodes).
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BaseBlockPosition;

public class PathEntity {

    private final List<PathPoint> nodes;
    private int next;

    public PathEntity(List<PathPoint> nodes) {
        this.nodes = nodes;
    }

    /** Moves on to the next node. */
    public void a() {
        next++;
    }

    /** Whether every node is reached. */
    public boolean c() {
        return next >= nodes.size();
    }

    public BaseBlockPosition d(int index) {
        return nodes.get(index).a();
    }

    /** The number of nodes. */
    public int e() {
        return nodes.size();
    }

    /** The index of the next node. */
    public int f() {
        return next;
    }

    public BaseBlockPosition g() {
        return h().a();
    }

    public PathPoint h() {
        return nodes.get(next);
    }
}
