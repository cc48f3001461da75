// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): only the members this plug-in calls.
package org.bukkit.configuration;

public interface ConfigurationSection {
	Object get(String path, Object def);

	void set(String path, Object value);

	String getString(String path, String def);

	int getInt(String path, int def);

	double getDouble(String path, double def);

	boolean getBoolean(String path, boolean def);

	ConfigurationSection getConfigurationSection(String path);
}
