// Stand-in for the Bukkit API (org.bukkit.event.world.EntitiesLoadEvent): only the members this plug-in calls.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntitiesLoadEvent extends Event {
	private final List<Entity> entities;

	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() { return handlers; }

	public EntitiesLoadEvent(List<Entity> entities) { this.entities = entities; }

	public List<Entity> getEntities() { return entities; }
}
