// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): only the members this plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private PluginDescriptionFile description;
	private File dataFolder;
	private URL resourceBase;
	private boolean enabled;
	private Logger logger;
	private FileConfiguration config;
	private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

	/** Called by the server once, right after it constructs the plugin: resources are read next to resourceBase (where plugin.yml lies). */
	@SuppressWarnings("unchecked")
	public final void init(PluginDescriptionFile description, File dataFolder, URL resourceBase) {
		this.description = description;
		this.dataFolder = dataFolder;
		this.resourceBase = resourceBase;
		this.logger = Logger.getLogger("plugin." + description.getName());
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Prints only the raw message, so parameters are not filled in and an attached
				// exception is not printed, unlike the server's console logger.
				System.out.println("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		});
		for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
			Object aliases = e.getValue().get("aliases");
			List<String> list = new ArrayList<>();
			if (aliases instanceof Collection) for (Object a : (Collection<Object>) aliases) list.add(a.toString());
			else if (aliases != null) list.add(aliases.toString());
			Object permission = e.getValue().get("permission");
			commands.put(e.getKey(), new PluginCommand(e.getKey(), list, permission == null ? null : permission.toString(), this));
		}
	}

	public void onEnable() {}

	public void onDisable() {}

	/** Called by the server: runs onEnable or onDisable when the state changes. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled == enabled) return;
		this.enabled = enabled;
		if (enabled) onEnable();
		else onDisable();
	}

	@Override
	public final boolean isEnabled() { return enabled; }

	@Override
	public final String getName() { return description.getName(); }

	public final PluginDescriptionFile getDescription() { return description; }

	public final File getDataFolder() { return dataFolder; }

	public Logger getLogger() { return logger; }

	public Collection<PluginCommand> getCommands() { return commands.values(); }

	/**
	 * Matches only the exact name from plugin.yml, while Bukkit lower-cases the name and also
	 * finds the command by alias or by plugin-prefixed name.
	 */
	public PluginCommand getCommand(String name) { return commands.get(name); }

	public InputStream getResource(String filename) {
		try {
			URLConnection connection = new URL(resourceBase, filename).openConnection();
			connection.setUseCaches(false);
			return connection.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public void saveResource(String resourcePath, boolean replace) {
		InputStream in = getResource(resourcePath);
		if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
		File out = new File(dataFolder, resourcePath);
		try (in) {
			// Returns silently here, while Bukkit logs a warning that the file already exists.
			if (out.exists() && !replace) return;
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) reloadConfig();
		return config;
	}

	public void saveDefaultConfig() {
		if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
	}

	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		InputStream defaults = getResource("config.yml");
		if (defaults != null)
			try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
				config.setDefaults(YamlConfiguration.loadConfiguration(reader));
			} catch (IOException e) {
				logger.severe("Could not read the default config.yml: " + e);
			}
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			logger.severe("Could not save config to " + new File(dataFolder, "config.yml") + ": " + e);
		}
	}
}
