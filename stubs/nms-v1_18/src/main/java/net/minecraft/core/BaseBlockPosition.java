// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.core.BaseBlockPosition): only the members the plug-in calls.
package net.minecraft.core;

public class BaseBlockPosition {

    private final int x;
    private final int y;
    private final int z;

    public BaseBlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** X. */
    public int u() {
        return x;
    }

    /** Y. */
    public int v() {
        return y;
    }

    /** Z. */
    public int w() {
        return z;
    }
}
