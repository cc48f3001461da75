// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEvent): only the members this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
	private final Action action;
	private final EquipmentSlot hand;
	private boolean cancelled;

	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() { return handlers; }

	public PlayerInteractEvent(Player who, Action action, EquipmentSlot hand) {
		super(who);
		this.action = action;
		this.hand = hand;
	}

	public Action getAction() { return action; }

	public EquipmentSlot getHand() { return hand; }

	/**
	 * A plain flag, while Bukkit's reads the block-use result and setting it also sets item use.
	 */
	@Override
	public boolean isCancelled() { return cancelled; }

	@Override
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
