// Stand-in for the CraftBukkit persistent data container (org.bukkit.craftbukkit.persistence.StandInDataContainer): only the members this plug-in calls.
package org.bukkit.craftbukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key, kept as long as the entity lives in this server. */
public class StandInDataContainer implements PersistentDataContainer {
	private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

	@Override
	public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
		values.put(key, value);
	}

	@Override
	public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
		return type.getComplexType().isInstance(values.get(key));
	}

	@Override
	public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
		Object value = values.get(key);
		if (value == null) return null;
		if (!type.getComplexType().isInstance(value))
			throw new IllegalArgumentException("The found tag instance cannot store " + type.getComplexType().getSimpleName());
		return type.getComplexType().cast(value);
	}

	@Override
	public void remove(NamespacedKey key) {
		values.remove(key);
	}

	/** Takes every value of the other container (as a saved entity's data loads again). */
	public void putAll(StandInDataContainer other) {
		values.putAll(other.values);
	}

	@Override
	public String toString() { return values.toString(); }
}
