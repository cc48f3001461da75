// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPotionEffectEvent): only the members this plug-in calls.
package org.bukkit.event.entity;

/** Only its cause type is named by callers. */
public class EntityPotionEffectEvent {
	public enum Cause {
	}
}
