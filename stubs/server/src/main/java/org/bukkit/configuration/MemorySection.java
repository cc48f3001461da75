// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/** A section of values by key; a path walks nested sections with '.'. */
public class MemorySection implements ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<>();
	protected ConfigurationSection defaults;

	public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

	@Override
	public Object get(String path, Object def) {
		// An empty path gives def here, where Bukkit returns the section itself.
		int dot = path.indexOf('.');
		if (dot < 0) {
			Object value = map.get(path);
			return value == null ? def : value;
		}
		Object section = map.get(path.substring(0, dot));
		return section instanceof ConfigurationSection ? ((ConfigurationSection) section).get(path.substring(dot + 1), def) : def;
	}

	@Override
	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			if (value == null) map.remove(path);
			else map.put(path, value);
			return;
		}
		String key = path.substring(0, dot);
		Object section = map.get(key);
		if (!(section instanceof ConfigurationSection)) {
			if (value == null) return;
			section = new MemorySection();
			map.put(key, section);
		}
		((ConfigurationSection) section).set(path.substring(dot + 1), value);
	}

	@Override
	public String getString(String path, String def) {
		Object value = get(path, def);
		return value == null || value instanceof ConfigurationSection ? def : value.toString();
	}

	@Override
	public int getInt(String path, int def) {
		Object value = get(path, def);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	@Override
	public double getDouble(String path, double def) {
		Object value = get(path, def);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	@Override
	public boolean getBoolean(String path, boolean def) {
		Object value = get(path, def);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	@Override
	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path, null);
		// Where Bukkit makes a new section in this one for a default section, this stub returns
		// the defaults' own section.
		if (value == null && defaults != null) value = defaults.getConfigurationSection(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}

	/** Fills this section from plain YAML maps. */
	protected void fromMap(Map<?, ?> values) {
		for (Map.Entry<?, ?> e : values.entrySet()) {
			if (e.getValue() instanceof Map) {
				MemorySection section = new MemorySection();
				section.fromMap((Map<?, ?>) e.getValue());
				map.put(String.valueOf(e.getKey()), section);
			} else map.put(String.valueOf(e.getKey()), e.getValue());
		}
	}

	/** This section as plain YAML maps. */
	protected Map<String, Object> toMap() {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet())
			out.put(e.getKey(), e.getValue() instanceof MemorySection ? ((MemorySection) e.getValue()).toMap() : e.getValue());
		return out;
	}

	/**
	 * Bukkit prints class name, path and root; this stub prints the values.
	 */
	@Override
	public String toString() { return toMap().toString(); }
}
