// Stand-in for the Bukkit API (org.bukkit.event.Event): only the members this plug-in calls.
package org.bukkit.event;

public abstract class Event {
	public abstract HandlerList getHandlers();

	public String getEventName() { return getClass().getSimpleName(); }
}
