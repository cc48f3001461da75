// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.EnumItemSlot: a main hand, b off hand, c feet, d legs, e chest, f head): only the constants the plug-in uses.
package net.minecraft.world.entity;

public enum EnumItemSlot {
    a, b, c, d, e, f
}
