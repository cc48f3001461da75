// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataType): only the members this plug-in calls.
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
	PersistentDataType<String, String> STRING = () -> String.class;

	Class<Z> getComplexType();
}
