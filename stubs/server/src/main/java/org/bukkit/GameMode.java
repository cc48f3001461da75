// Stand-in for the Bukkit API (org.bukkit.GameMode): only the members this plug-in calls.
package org.bukkit;

public enum GameMode {
	SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
