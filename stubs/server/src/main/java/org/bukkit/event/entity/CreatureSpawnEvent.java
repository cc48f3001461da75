// Stand-in for the Bukkit API (org.bukkit.event.entity.CreatureSpawnEvent): only the members this plug-in calls.
package org.bukkit.event.entity;

/** Only its reason type is named by callers. */
public class CreatureSpawnEvent {
	public enum SpawnReason {
		CUSTOM, DEFAULT
	}
}
