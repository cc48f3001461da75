// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.MathHelper): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public class MathHelper {
	/** Linear interpolation from start to end. */
	public static double d(double delta, double start, double end) {
		return start + delta * (end - start);
	}
}
