// Stand-in for the Bukkit API (org.bukkit.Bukkit): only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static Server server;

	private Bukkit() {}

	public static Server getServer() { return server; }

	/**
	 * Replaces any earlier server here, unlike Bukkit, which throws UnsupportedOperationException
	 * once a server is set.
	 */
	public static void setServer(Server server) { Bukkit.server = server; }

	public static String getBukkitVersion() { return server.getBukkitVersion(); }

	public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

	public static List<World> getWorlds() { return server.getWorlds(); }

	public static World getWorld(String name) { return server.getWorld(name); }

	public static Entity getEntity(UUID uuid) { return server.getEntity(uuid); }

	public static PluginManager getPluginManager() { return server.getPluginManager(); }

	public static BukkitScheduler getScheduler() { return server.getScheduler(); }

	public static int getViewDistance() { return server.getViewDistance(); }

	public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
}
