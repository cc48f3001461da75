// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.EnumMoveType: a self): only the constants the plug-in uses.
package net.minecraft.world.entity;

public enum EnumMoveType {
    a, b, c, d, e
}
