// Stand-in for the server internals (net.minecraft.server.v1_16_R3.AxisAlignedBB): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class AxisAlignedBB {
	public final double minX, minY, minZ, maxX, maxY, maxZ;

	public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		minZ = Math.min(z1, z2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
		maxZ = Math.max(z1, z2);
	}

	/** Size along x. */
	public double b() {
		return maxX - minX;
	}

	/** Size along y. */
	public double c() {
		return maxY - minY;
	}

	/** Size along z. */
	public double d() {
		return maxZ - minZ;
	}

	/** Center. */
	public Vec3D f() {
		return new Vec3D((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
	}

	/** Whether the boxes overlap. */
	public boolean c(AxisAlignedBB box) {
		return a(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
	}

	public boolean a(double x1, double y1, double z1, double x2, double y2, double z2) {
		return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
	}
}
