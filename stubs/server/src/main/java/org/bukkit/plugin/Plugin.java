// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): only the members this plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
	String getName();

	boolean isEnabled();
}
