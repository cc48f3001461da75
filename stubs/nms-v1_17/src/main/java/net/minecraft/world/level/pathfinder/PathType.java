// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.level.pathfinder.PathType: a blocked, c walkable): only the constants the plug-in uses.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    a, b, c
}
