// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask): only the members this plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
	int getTaskId();

	boolean isCancelled();

	void cancel();
}
