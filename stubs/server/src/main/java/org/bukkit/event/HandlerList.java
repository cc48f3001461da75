// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): only the members this plug-in calls.
package org.bukkit.event;

/** Each event class names one; the plugin manager keeps the handlers themselves. */
public class HandlerList {
}
