// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): only the members this plug-in calls.
package org.bukkit.potion;

public class PotionEffect {
	private final PotionEffectType type;
	private final int duration;
	private final int amplifier;
	private final boolean ambient;
	private final boolean particles;
	private final boolean icon;

	/**
	 * A null type is stored unchecked here, unlike Bukkit, which rejects it with
	 * IllegalArgumentException.
	 */
	public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
		this.type = type;
		this.duration = duration;
		this.amplifier = amplifier;
		this.ambient = ambient;
		this.particles = particles;
		this.icon = icon;
	}

	public PotionEffectType getType() { return type; }

	@Override
	public String toString() { return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "") + (particles ? "" : " no particles") + (icon ? "" : " no icon"); }
}
