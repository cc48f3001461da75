// Stand-in for the BungeeCord chat API (net.md_5.bungee.api.ChatColor): only the members this plug-in calls.
package net.md_5.bungee.api;

public final class ChatColor {
	public static final ChatColor BLUE = new ChatColor('9');
	public static final ChatColor GREEN = new ChatColor('a');
	public static final ChatColor AQUA = new ChatColor('b');
	public static final ChatColor RED = new ChatColor('c');
	public static final ChatColor GOLD = new ChatColor('6');
	public static final ChatColor YELLOW = new ChatColor('e');

	private final String code;

	private ChatColor(char code) { this.code = "\u00A7" + code; }

	@Override
	public String toString() { return code; }
}
