// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): only the members this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
	public abstract String saveToString();

	/**
	 * Unlike Bukkit, this declares no checked InvalidConfigurationException for bad contents.
	 */
	public abstract void loadFromString(String contents);

	public void save(File file) throws IOException {
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
	}

	public void load(File file) throws IOException {
		loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}
}
