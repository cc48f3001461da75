// Stand-in for CraftBukkit's console sender (org.bukkit.craftbukkit.command.ColouredConsoleSender): prints what it
// is sent and has every permission.
package org.bukkit.craftbukkit;

import org.bukkit.command.ConsoleCommandSender;

public class StandInConsole implements ConsoleCommandSender {
	@Override
	public void sendMessage(String message) { System.out.println(message); }

	@Override
	public String getName() { return "CONSOLE"; }

	@Override
	public boolean hasPermission(String name) { return true; }
}
