// Stand-in for the Bukkit API (org.bukkit.util.NumberConversions): only the members this plug-in calls.
package org.bukkit.util;

public final class NumberConversions {
	private NumberConversions() {}

	public static int floor(double num) {
		return (int) Math.floor(num);
	}

	public static double square(double num) {
		return num * num;
	}

	public static void checkFinite(double d, String message) {
		if (!Double.isFinite(d)) throw new IllegalArgumentException(message);
	}
}
