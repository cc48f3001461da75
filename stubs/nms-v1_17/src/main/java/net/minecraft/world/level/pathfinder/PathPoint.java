// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.level.pathfinder.PathPoint, a node of a path).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BaseBlockPosition;

public class PathPoint {

    public final int a;
    public final int b;
    public final int c;
    /** The kind of node. */
    public PathType l = PathType.c;

    public PathPoint(int x, int y, int z) {
        this.a = x;
        this.b = y;
        this.c = z;
    }

    public BaseBlockPosition a() {
        return new BaseBlockPosition(a, b, c);
    }
}
