// Stand-in for the server internals (net.minecraft.server.v1_16_R3.DataWatcher): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The entity values clients are told about; a change marks the watcher dirty until a metadata packet takes it. */
public class DataWatcher {
	private final Map<String, Object> values = new HashMap<>();
	private boolean dirty;

	public void set(String key, Object value) {
		if (!Objects.equals(values.put(key, value), value))
			dirty = true;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, T def) {
		return (T) values.getOrDefault(key, def);
	}

	/** Whether a value changed since the last metadata packet of changes. */
	public boolean a() {
		return dirty;
	}

	void clean() {
		dirty = false;
	}
}
