// Stand-in for the Bukkit API (org.bukkit.util.Consumer): only the members this plug-in calls.
package org.bukkit.util;

@FunctionalInterface
public interface Consumer<T> {
	void accept(T t);
}
