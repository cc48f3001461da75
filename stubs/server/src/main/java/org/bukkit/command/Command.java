// Stand-in for the Bukkit API (org.bukkit.command.Command): only the members this plug-in calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
	private final String name;
	private final List<String> aliases;
	private final String permission;

	protected Command(String name, List<String> aliases, String permission) {
		this.name = name;
		this.aliases = aliases;
		this.permission = permission;
	}

	public String getName() { return name; }

	public List<String> getAliases() { return aliases; }

	public String getPermission() { return permission; }
}
