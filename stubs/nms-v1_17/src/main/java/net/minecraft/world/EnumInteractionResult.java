// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.EnumInteractionResult: a success, b consume, c consume partial, d pass, e fail): only the constants the plug-in uses.
package net.minecraft.world;

public enum EnumInteractionResult {
    a, b, c, d, e
}
