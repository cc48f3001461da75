// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntitySize): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class EntitySize {
	public final float width;
	public final float height;
	public final boolean fixed;

	public EntitySize(float width, float height, boolean fixed) {
		this.width = width;
		this.height = height;
		this.fixed = fixed;
	}

	/** A size that does not scale. */
	public static EntitySize c(float width, float height) {
		return new EntitySize(width, height, true);
	}
}
