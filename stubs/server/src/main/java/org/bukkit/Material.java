// Stand-in for the Bukkit API (org.bukkit.Material): only the members this plug-in calls.
package org.bukkit;

public enum Material {
	AIR(false), BARRIER(false), LEATHER_HORSE_ARMOR(false), STONE(true);

	private final boolean occluding;

	Material(boolean occluding) { this.occluding = occluding; }

	public boolean isOccluding() { return occluding; }

	public static Material getMaterial(String name) {
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
