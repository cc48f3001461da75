// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEntityEvent): only the members this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
	private final Entity clickedEntity;
	private final EquipmentSlot hand;
	private boolean cancelled;

	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() { return handlers; }

	public PlayerInteractEntityEvent(Player who, Entity clickedEntity, EquipmentSlot hand) {
		super(who);
		this.clickedEntity = clickedEntity;
		this.hand = hand;
	}

	public Entity getRightClicked() { return clickedEntity; }

	public EquipmentSlot getHand() { return hand; }

	@Override
	public boolean isCancelled() { return cancelled; }

	@Override
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
