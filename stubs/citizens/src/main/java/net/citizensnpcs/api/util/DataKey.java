// Stand-in for the Citizens API (net.citizensnpcs.api.util.DataKey): only the members this plug-in calls.
package net.citizensnpcs.api.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A place in a tree of nested maps (the NPC store, written to a YAML file by the Citizens
 * stand-in). Keys are dotted paths relative to this place; a missing value reads as "", false or 0.
 */
public class DataKey {

	private final Map<String, Object> root;
	private final String path;

	public DataKey(Map<String, Object> root, String path) {
		this.root = root;
		this.path = path;
	}

	public DataKey getRelative(String key) {
		return new DataKey(root, full(key));
	}

	/** The names directly under this place. */
	public Set<String> getSubKeys() {
		Object value = get(path);
		return value instanceof Map ? castMap(value).keySet() : Collections.emptySet();
	}

	public boolean keyExists(String key) {
		return get(full(key)) != null;
	}

	public String getString(String key) {
		Object value = get(full(key));
		return value == null ? "" : value.toString();
	}

	public boolean getBoolean(String key) {
		Object value = get(full(key));
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public double getDouble(String key) {
		Object value = get(full(key));
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	public int getInt(String key) {
		Object value = get(full(key));
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void setString(String key, String value) {
		set(full(key), value);
	}

	public void setBoolean(String key, boolean value) {
		set(full(key), value);
	}

	public void setDouble(String key, double value) {
		set(full(key), value);
	}

	public void setInt(String key, int value) {
		set(full(key), value);
	}

	public void removeKey(String key) {
		set(full(key), null);
	}

	private String full(String key) {
		return path.isEmpty() ? key : key.isEmpty() ? path : path + "." + key;
	}

	private Object get(String fullPath) {
		Object node = root;
		for (String part : fullPath.split("\\.")) {
			if (!(node instanceof Map))
				return null;
			node = castMap(node).get(part);
		}
		return node;
	}

	private void set(String fullPath, Object value) {
		String[] parts = fullPath.split("\\.");
		Map<String, Object> node = root;
		for (int i = 0; i < parts.length - 1; i++) {
			Object child = node.get(parts[i]);
			if (!(child instanceof Map)) {
				if (value == null)
					return;
				child = new LinkedHashMap<String, Object>();
				node.put(parts[i], child);
			}
			node = castMap(child);
		}
		if (value == null)
			node.remove(parts[parts.length - 1]);
		else
			node.put(parts[parts.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object map) {
		return (Map<String, Object>) map;
	}
}
