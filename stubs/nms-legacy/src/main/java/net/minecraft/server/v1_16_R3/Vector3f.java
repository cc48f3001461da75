// Stand-in for the server internals (net.minecraft.server.v1_16_R3.Vector3f): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class Vector3f {
	private final float x, y, z;

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector3f v && v.x == x && v.y == y && v.z == z;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
	}
}
