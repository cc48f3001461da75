// Stand-in for the Bukkit API (org.bukkit.Server): only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit's Server, declares only these methods and extends no other interface.
 */
public interface Server {
	String getBukkitVersion();

	Collection<? extends Player> getOnlinePlayers();

	List<World> getWorlds();

	World getWorld(String name);

	Entity getEntity(UUID uuid);

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ConsoleCommandSender getConsoleSender();

	int getViewDistance();

	BlockData createBlockData(Material material);
}
