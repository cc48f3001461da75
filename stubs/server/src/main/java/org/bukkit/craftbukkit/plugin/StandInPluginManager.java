// Stand-in for Bukkit's plugin manager (org.bukkit.plugin.SimplePluginManager): the loaded plug-ins by name, and
// the @EventHandler methods they register, called by event type (its supertypes too) in priority order.
package org.bukkit.craftbukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * A handler here gets every event that is an instance of its parameter type, while Bukkit fires
 * only the handlers on the HandlerList that the event's getHandlers returns.
 */
public class StandInPluginManager implements PluginManager {
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();

	private static final class Handler {
		final Plugin plugin;
		final Listener listener;
		final Method method;
		final Class<?> eventType;
		final EventHandler annotation;

		Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
			this.eventType = method.getParameterTypes()[0];
			this.annotation = annotation;
		}
	}

	public void addPlugin(Plugin plugin) {
		if (plugins.containsKey(plugin.getName())) throw new IllegalArgumentException("Ambiguous plugin name " + plugin.getName());
		plugins.put(plugin.getName(), plugin);
	}

	public Collection<Plugin> getPlugins() { return plugins.values(); }

	@Override
	public Plugin getPlugin(String name) { return plugins.get(name); }

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
		// This loop also scans private methods of superclasses, while Bukkit takes only the
		// listener class's public methods and its own declared ones.
		for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Method method : c.getDeclaredMethods()) {
				EventHandler annotation = method.getAnnotation(EventHandler.class);
				if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
				if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
					System.out.println("[SEVERE] " + plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
					continue;
				}
				method.setAccessible(true);
				handlers.add(new Handler(plugin, listener, method, annotation));
			}
	}

	public void unregisterEvents(Plugin plugin) {
		handlers.removeIf(h -> h.plugin == plugin);
	}

	@Override
	public void callEvent(Event event) {
		List<Handler> matching = new ArrayList<>();
		for (Handler h : handlers)
			if (h.eventType.isInstance(event)) matching.add(h);
		matching.sort(Comparator.comparing(h -> h.annotation.priority()));
		for (Handler h : matching) {
			if (!h.plugin.isEnabled()) continue;
			if (h.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
			try {
				h.method.invoke(h.listener, event);
			} catch (InvocationTargetException e) {
				System.out.println("[SEVERE] Could not pass event " + event.getEventName() + " to " + h.plugin.getName());
				e.getCause().printStackTrace(System.out);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
