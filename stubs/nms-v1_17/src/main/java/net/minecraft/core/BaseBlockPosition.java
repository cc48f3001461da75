// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.core.BaseBlockPosition): only the members the plug-in calls.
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

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
