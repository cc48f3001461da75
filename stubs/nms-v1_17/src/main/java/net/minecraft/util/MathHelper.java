// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.util.MathHelper): only the members the plug-in calls.
package net.minecraft.util;

public class MathHelper {

    /** Linear interpolation: start + delta * (end - start). */
    public static double d(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
