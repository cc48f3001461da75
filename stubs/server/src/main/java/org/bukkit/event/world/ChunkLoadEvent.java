// Stand-in for the Bukkit API (org.bukkit.event.world.ChunkLoadEvent): only the members this plug-in calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends Event {
	private final Chunk chunk;

	private static final HandlerList handlers = new HandlerList();

	@Override
	public HandlerList getHandlers() { return handlers; }

	public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }

	public Chunk getChunk() { return chunk; }
}
