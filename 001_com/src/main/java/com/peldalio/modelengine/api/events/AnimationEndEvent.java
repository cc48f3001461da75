/*
 * Bukkit event that carries an active model and an animation property, both fixed at construction
 * and read by listeners through the getters.
 */
package com.peldalio.modelengine.api.events;

import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.model.ActiveModel;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public class AnimationEndEvent extends AbstractEvent {
    /**
     * A single list shared by every instance; Bukkit expects getHandlers and the static
     * getHandlerList to return this same list.
     */
    private static final HandlerList handlers = new HandlerList();
    private final ActiveModel model;
    private final IAnimationProperty property;

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return handlers;
    }

    public ActiveModel getModel() {
        return model;
    }

    public IAnimationProperty getProperty() {
        return property;
    }

    public AnimationEndEvent(ActiveModel model, IAnimationProperty property) {
        this.model = model;
        this.property = property;
    }

}
