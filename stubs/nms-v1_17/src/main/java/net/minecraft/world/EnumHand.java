// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.EnumHand: a main hand, b off hand): only the constants the plug-in uses.
package net.minecraft.world;

public enum EnumHand {
    a, b
}
