// Stand-in for the server internals (net.minecraft.server.v1_16_R3.Navigation): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/** A mob's ground navigation; the stand-in finds no paths and walks none. */
public class Navigation {
	protected final EntityInsentient a;
	protected PathEntity c;
	/** How near a path node counts as reached. */
	protected float l;

	public Navigation(EntityInsentient entity, World world) {
		this.a = entity;
	}

	/** The position path following starts from. */
	protected Vec3D b() {
		return new Vec3D(a.locX(), a.locY(), a.locZ());
	}

	/** Follows the path one tick. */
	protected void l() {
	}

	/** Checks whether the mob got stuck since the given position. */
	protected void a(Vec3D position) {
	}
}
