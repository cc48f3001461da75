// Stand-in for the Bukkit API (org.bukkit.Particle): only the members this plug-in calls.
package org.bukkit;

public enum Particle {
	BARRIER, BLOCK_MARKER, REDSTONE;

	public static class DustOptions {
		private final Color color;
		private final float size;

		public DustOptions(Color color, float size) {
			this.color = color;
			this.size = size;
		}
	}
}
