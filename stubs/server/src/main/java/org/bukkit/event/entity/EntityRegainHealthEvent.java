// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityRegainHealthEvent): only the members this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityRegainHealthEvent extends EntityEvent implements Cancellable {
	private boolean cancelled;

	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() { return handlers; }

	/**
	 * Carries no amount or regain reason, which Bukkit's constructor requires.
	 */
	public EntityRegainHealthEvent(Entity entity) { super(entity); }

	@Override
	public boolean isCancelled() { return cancelled; }

	@Override
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
