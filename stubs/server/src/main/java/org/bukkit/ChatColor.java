// Stand-in for the Bukkit API (org.bukkit.ChatColor): only the members this plug-in calls.
package org.bukkit;

public enum ChatColor {
	DARK_RED('4'), GOLD('6'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e');

	private final String code;

	ChatColor(char code) { this.code = "\u00A7" + code; }

	@Override
	public String toString() { return code; }
}
