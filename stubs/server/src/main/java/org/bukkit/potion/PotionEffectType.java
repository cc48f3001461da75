// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): only the members this plug-in calls.
package org.bukkit.potion;

public final class PotionEffectType {
	public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");

	private final String name;

	private PotionEffectType(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	@Override
	public String toString() { return "PotionEffectType[" + name + "]"; }
}
