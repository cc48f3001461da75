// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.phys.Vec3D): only the members the plug-in calls.
package net.minecraft.world.phys;

import net.minecraft.core.BaseBlockPosition;

public class Vec3D {

    public static final Vec3D a = new Vec3D(0, 0, 0);

    public final double b;
    public final double c;
    public final double d;

    public Vec3D(double x, double y, double z) {
        this.b = x;
        this.c = y;
        this.d = z;
    }

    /** Centre of the block's bottom face. */
    public static Vec3D c(BaseBlockPosition pos) {
        return new Vec3D(pos.u() + 0.5, pos.v(), pos.w() + 0.5);
    }

    public Vec3D d(Vec3D other) {
        return new Vec3D(b - other.b, c - other.c, d - other.d);
    }

    public double b(Vec3D other) {
        return b * other.b + c * other.c + d * other.d;
    }

    /** True when the other point is closer than the given distance. */
    public boolean a(Vec3D other, double distance) {
        return d(other).b(d(other)) < distance * distance;
    }

    /** Adds the offset. */
    public Vec3D b(double x, double y, double z) {
        return new Vec3D(b + x, c + y, d + z);
    }
}
