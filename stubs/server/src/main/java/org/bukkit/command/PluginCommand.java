// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand): only the members this plug-in calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
	private final Plugin owningPlugin;
	private CommandExecutor executor;
	private TabCompleter completer;

	public PluginCommand(String name, List<String> aliases, String permission, Plugin owner) {
		super(name, aliases, permission);
		this.owningPlugin = owner;
	}

	public Plugin getPlugin() { return owningPlugin; }

	/**
	 * Bukkit defaults null executors to the owning plug-in; this stub keeps null.
	 */
	public void setExecutor(CommandExecutor executor) { this.executor = executor; }

	public CommandExecutor getExecutor() { return executor; }

	public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

	public TabCompleter getTabCompleter() { return completer; }
}
