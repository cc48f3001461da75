// Stand-in for the Bukkit API (org.bukkit.event.Cancellable): only the members this plug-in calls.
package org.bukkit.event;

public interface Cancellable {
	boolean isCancelled();

	void setCancelled(boolean cancel);
}
