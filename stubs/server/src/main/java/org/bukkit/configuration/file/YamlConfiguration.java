// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
	@Override
	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndent(2);
		return map.isEmpty() ? "" : new Yaml(options).dump(toMap());
	}

	@Override
	public void loadFromString(String contents) {
		map.clear();
		Object loaded = new Yaml().load(contents);
		if (loaded instanceof Map) fromMap((Map<?, ?>) loaded);
		else if (loaded != null) throw new IllegalArgumentException("Top level is not a Map.");
	}

	/** An empty configuration when the file is missing or unreadable, as the server logs and goes on. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		if (!file.exists()) return config;
		try {
			config.load(file);
		} catch (IOException | RuntimeException e) {
			System.out.println("[SEVERE] Cannot load " + file + ": " + e);
		}
		return config;
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration config = new YamlConfiguration();
		Object loaded = new Yaml().load(reader);
		if (loaded instanceof Map) config.fromMap((Map<?, ?>) loaded);
		return config;
	}
}
