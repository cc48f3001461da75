// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataHolder): only the members this plug-in calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
	PersistentDataContainer getPersistentDataContainer();
}
