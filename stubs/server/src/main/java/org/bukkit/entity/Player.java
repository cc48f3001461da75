// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface Player extends LivingEntity {
	boolean isOnline();

	boolean isSneaking();

	GameMode getGameMode();
}
