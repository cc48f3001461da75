// Stand-in for the Bukkit API (org.bukkit.NamespacedKey): only the members this plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
	private final String namespace;
	private final String key;

	/**
	 * Bukkit throws on disallowed characters; this stub only lowercases.
	 */
	public NamespacedKey(Plugin plugin, String key) {
		this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
		this.key = key.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object o) { return o instanceof NamespacedKey && o.toString().equals(toString()); }

	@Override
	public int hashCode() { return toString().hashCode(); }

	@Override
	public String toString() { return namespace + ":" + key; }
}
