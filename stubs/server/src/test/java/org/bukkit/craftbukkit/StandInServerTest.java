// Test of the server stand-in parts the plug-in relies on: event dispatch and the tick-driven scheduler.
package org.bukkit.craftbukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandInServerTest {
	public static class Probe extends JavaPlugin {
	}

	final List<String> calls = new ArrayList<>();

	JavaPlugin start(StandInServer server, File dir) {
		JavaPlugin plugin = server.loadPlugin(dir, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
		server.enablePlugins();
		return plugin;
	}

	@Test
	void handlersRunByPriorityIncludingSupertypesAndSkipCancelled(@TempDir File dir) {
		StandInServer server = new StandInServer("1.16.5-R0.1-SNAPSHOT");
		server.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
			public void high(PlayerInteractEvent e) { calls.add("high"); }

			@EventHandler
			public void normal(PlayerEvent e) { calls.add("normal"); }

			@EventHandler(priority = EventPriority.LOWEST)
			public void lowest(PlayerInteractEvent e) {
				calls.add("lowest");
				e.setCancelled(true);
			}
		}, start(server, dir));
		Player player = server.join("Steve");
		calls.clear();
		server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
		assertEquals(List.of("lowest", "normal"), calls);
	}

	@Test
	void tasksRunOnlyOnTheirTicks(@TempDir File dir) {
		StandInServer server = new StandInServer("1.16.5-R0.1-SNAPSHOT");
		JavaPlugin plugin = start(server, dir);
		server.getScheduler().runTaskLaterAsynchronously(plugin, () -> calls.add("later"), 2);
		new BukkitRunnable() {
			public void run() {
				calls.add("timer");
				if (calls.stream().filter("timer"::equals).count() == 3) cancel();
			}
		}.runTaskTimer(plugin, 0, 1);
		server.tick(1);
		assertEquals(List.of("timer"), calls);
		server.tick(5);
		assertEquals(List.of("timer", "later", "timer", "timer"), calls);
	}
}
