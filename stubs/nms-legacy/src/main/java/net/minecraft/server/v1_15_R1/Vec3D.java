// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.Vec3D): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public class Vec3D {
	public static final Vec3D a = new Vec3D(0, 0, 0);
	public final double x, y, z;

	public Vec3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3D add(double x, double y, double z) {
		return new Vec3D(this.x + x, this.y + y, this.z + z);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
