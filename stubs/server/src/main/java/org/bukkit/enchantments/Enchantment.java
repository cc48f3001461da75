// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only the members this plug-in calls.
package org.bukkit.enchantments;

public final class Enchantment {
	public static final Enchantment DURABILITY = new Enchantment("unbreaking");

	private final String key;

	private Enchantment(String key) { this.key = key; }

	@Override
	public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
