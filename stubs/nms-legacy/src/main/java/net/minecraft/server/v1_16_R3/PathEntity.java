// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PathEntity): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.List;

public class PathEntity {
	private final List<PathPoint> points;
	private int index;

	public PathEntity(List<PathPoint> points) {
		this.points = points;
	}

	/** Moves on to the next node. */
	public void a() {
		index++;
	}

	/** Whether the path is walked to its end. */
	public boolean c() {
		return index >= points.size();
	}

	/** The node count. */
	public int e() {
		return points.size();
	}

	public int f() {
		return index;
	}

	/** The position of the node walked to now. */
	public BaseBlockPosition g() {
		return h().a();
	}

	/** The node walked to now. */
	public PathPoint h() {
		return points.get(index);
	}

	/** The position of the node at the index. */
	public BaseBlockPosition d(int index) {
		return points.get(index).a();
	}
}
