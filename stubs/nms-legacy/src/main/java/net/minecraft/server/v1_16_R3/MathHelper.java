// Stand-in for the server internals (net.minecraft.server.v1_16_R3.MathHelper): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class MathHelper {
	/** Linear interpolation from start to end. */
	public static double d(double delta, double start, double end) {
		return start + delta * (end - start);
	}
}
