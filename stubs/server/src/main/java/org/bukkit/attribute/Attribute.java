// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute): only the members this plug-in calls.
package org.bukkit.attribute;

public enum Attribute {
	GENERIC_MAX_HEALTH(20), GENERIC_MOVEMENT_SPEED(0.7);

	private final double defaultValue;

	Attribute(double defaultValue) { this.defaultValue = defaultValue; }

	public double getDefaultValue() { return defaultValue; }
}
