// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerDropItemEvent): only the members this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerDropItemEvent extends PlayerEvent {
	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() { return handlers; }

	public PlayerDropItemEvent(Player player) { super(player); }
}
