/*
 * Called once on enable after the managers are created and before they are initialized, so other
 * plugins can register their own part readers, keyframe types, mount controllers and model
 * readers in time.
 */
package com.peldalio.modelengine.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ModelEngineInitializeEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
