// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.PathEntity): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

import java.util.List;

public class PathEntity {
	private final List<Vec3D> points;
	private int index;

	public PathEntity(List<Vec3D> points) {
		this.points = points;
	}

	/** The node walked to now. */
	public Vec3D g() {
		return points.get(index);
	}

	public int f() {
		return index;
	}

	public void c(int index) {
		this.index = index;
	}
}
