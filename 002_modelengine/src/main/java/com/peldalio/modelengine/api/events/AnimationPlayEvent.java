/*
 * A cancellable Bukkit event for an animation being played on an active model, holding the model
 * and its animation property.
 */
package com.peldalio.modelengine.api.events;

import com.peldalio.modelengine.api.animation.AnimationProperty;
import com.peldalio.modelengine.api.model.ActiveModel;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@RequiredArgsConstructor
public class AnimationPlayEvent extends AbstractEvent implements Cancellable {
    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final ActiveModel model;
    private final AnimationProperty property;
    private boolean cancelled;

    @NotNull
    public HandlerList getHandlers() {
        return handlerList;
    }
}
