// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): only the members this plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What a plugin.yml says: main, name, version, softdepend, loadbefore and the commands with their aliases and permission. */
public final class PluginDescriptionFile {
	private final String name;
	private final String main;
	private final String version;
	private final List<String> softDepend;
	private final List<String> loadBefore;
	private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream stream) {
		Map<String, Object> map = new Yaml().load(stream);
		// Bukkit throws InvalidDescriptionException here and also rejects names with characters
		// outside letters, digits, space, dot, underscore and dash.
		if (map == null || map.get("name") == null || map.get("main") == null)
			throw new IllegalArgumentException("plugin.yml needs a name and a main class");
		name = map.get("name").toString();
		main = map.get("main").toString();
		// A missing version gives the text null here, while Bukkit rejects it.
		version = String.valueOf(map.get("version"));
		softDepend = map.get("softdepend") instanceof List ? new ArrayList<>((List<String>) map.get("softdepend")) : Collections.emptyList();
		loadBefore = map.get("loadbefore") instanceof List ? new ArrayList<>((List<String>) map.get("loadbefore")) : Collections.emptyList();
		if (map.get("commands") instanceof Map)
			for (Map.Entry<String, Object> e : ((Map<String, Object>) map.get("commands")).entrySet())
				commands.put(e.getKey(), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Collections.emptyMap());
	}

	public String getName() { return name; }

	public String getMain() { return main; }

	public String getVersion() { return version; }

	public List<String> getSoftDepend() { return softDepend; }

	public List<String> getLoadBefore() { return loadBefore; }

	public Map<String, Map<String, Object>> getCommands() { return commands; }
}
