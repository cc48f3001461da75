// Stand-in for the server internals (net.minecraft.server.v1_16_R3.Vec3D): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class Vec3D {
	public static final Vec3D ORIGIN = new Vec3D(0, 0, 0);
	public final double x, y, z;

	public Vec3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** The corner of the block position. */
	public static Vec3D c(BaseBlockPosition position) {
		return new Vec3D(position.getX(), position.getY(), position.getZ());
	}

	/** Whether the other point is nearer than the distance. */
	public boolean a(Vec3D other, double distance) {
		return d(other).b(d(other)) < distance * distance;
	}

	/** This minus the other. */
	public Vec3D d(Vec3D other) {
		return new Vec3D(x - other.x, y - other.y, z - other.z);
	}

	/** The dot product. */
	public double b(Vec3D other) {
		return x * other.x + y * other.y + z * other.z;
	}

	public Vec3D add(double x, double y, double z) {
		return new Vec3D(this.x + x, this.y + y, this.z + z);
	}
}
