// Stand-in for the Bukkit API (org.bukkit.util.EulerAngle): only the members this plug-in calls.
package org.bukkit.util;

public class EulerAngle {
	public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);

	private final double x, y, z;

	public EulerAngle(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() { return x; }

	public double getY() { return y; }

	public double getZ() { return z; }

	public EulerAngle add(double x, double y, double z) {
		return new EulerAngle(this.x + x, this.y + y, this.z + z);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EulerAngle)) return false;
		EulerAngle a = (EulerAngle) o;
		return a.x == x && a.y == y && a.z == z;
	}

	@Override
	public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

	@Override
	public String toString() { return "EulerAngle(" + x + ", " + y + ", " + z + ")"; }
}
