// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PathPoint): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class PathPoint {
	private final BaseBlockPosition position;
	/** The kind of ground at the node. */
	public final PathType l;

	public PathPoint(BaseBlockPosition position, PathType type) {
		this.position = position;
		this.l = type;
	}

	public BaseBlockPosition a() {
		return position;
	}
}
