/*
 * A Bukkit event carrying the active model and the animation property of an animation that ended;
 * it cannot be cancelled.
 */
package com.peldalio.modelengine.api.events;

import com.peldalio.modelengine.api.animation.AnimationProperty;
import com.peldalio.modelengine.api.model.ActiveModel;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

@Getter
@RequiredArgsConstructor
public class AnimationEndEvent extends AbstractEvent {
    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final ActiveModel model;
    private final AnimationProperty property;

    @NotNull
    public HandlerList getHandlers() {
        return handlerList;
    }
}
