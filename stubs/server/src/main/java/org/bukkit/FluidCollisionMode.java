// Stand-in for the Bukkit API (org.bukkit.FluidCollisionMode): only the members this plug-in calls.
package org.bukkit;

public enum FluidCollisionMode {
	NEVER
}
