// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.phys.AxisAlignedBB): only the members the plug-in calls.
package net.minecraft.world.phys;

public class AxisAlignedBB {

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** Size along X. */
    public double b() {
        return maxX - minX;
    }

    /** Size along Y. */
    public double c() {
        return maxY - minY;
    }

    /** Size along Z. */
    public double d() {
        return maxZ - minZ;
    }

    /** Centre. */
    public Vec3D f() {
        return new Vec3D((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /** Intersects the other box. */
    public boolean c(AxisAlignedBB other) {
        return a(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    /** Intersects the box given by its corners. */
    public boolean a(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
}
