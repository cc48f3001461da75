// Stand-in for the Bukkit API (org.bukkit.util.Vector): only the members this plug-in calls.
package org.bukkit.util;

public class Vector implements Cloneable {
	private static final double EPSILON = 0.000001;

	protected double x, y, z;

	public Vector() {}

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector add(Vector vec) {
		x += vec.x;
		y += vec.y;
		z += vec.z;
		return this;
	}

	public Vector subtract(Vector vec) {
		x -= vec.x;
		y -= vec.y;
		z -= vec.z;
		return this;
	}

	public Vector multiply(Vector vec) {
		x *= vec.x;
		y *= vec.y;
		z *= vec.z;
		return this;
	}

	public Vector multiply(double m) {
		x *= m;
		y *= m;
		z *= m;
		return this;
	}

	public double length() { return Math.sqrt(lengthSquared()); }

	public double lengthSquared() { return x * x + y * y + z * z; }

	public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }

	public double distanceSquared(Vector o) {
		return NumberConversions.square(x - o.x) + NumberConversions.square(y - o.y) + NumberConversions.square(z - o.z);
	}

	public double dot(Vector other) { return x * other.x + y * other.y + z * other.z; }

	public Vector getCrossProduct(Vector o) {
		return new Vector(y * o.z - o.y * z, z * o.x - o.z * x, x * o.y - o.x * y);
	}

	public Vector normalize() {
		double length = length();
		x /= length;
		y /= length;
		z /= length;
		return this;
	}

	public double getX() { return x; }

	public Vector setX(double x) { this.x = x; return this; }

	public double getY() { return y; }

	public Vector setY(double y) { this.y = y; return this; }

	public double getZ() { return z; }

	public Vector setZ(double z) { this.z = z; return this; }

	public void checkFinite() {
		NumberConversions.checkFinite(x, "x not finite");
		NumberConversions.checkFinite(y, "y not finite");
		NumberConversions.checkFinite(z, "z not finite");
	}

	/**
	 * Unlike Bukkit, whose equals also requires both objects to be of the same class, this stub
	 * treats any Vector subclass as equal when each coordinate differs by less than the tolerance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Vector)) return false;
		Vector o = (Vector) obj;
		return Math.abs(x - o.x) < EPSILON && Math.abs(y - o.y) < EPSILON && Math.abs(z - o.z) < EPSILON;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
	}

	@Override
	public Vector clone() {
		try {
			return (Vector) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() { return x + "," + y + "," + z; }
}
