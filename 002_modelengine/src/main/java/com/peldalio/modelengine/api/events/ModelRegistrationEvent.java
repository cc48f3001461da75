/*
 * A non-cancellable Bukkit event carrying the registration phase it fires for.
 */
package com.peldalio.modelengine.api.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

@Getter
@RequiredArgsConstructor
public class ModelRegistrationEvent extends AbstractEvent {
    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final Phase phase;

    @NotNull
    public HandlerList getHandlers() {
        return handlerList;
    }

    /**
     * Also the key type for ModelGenerator.queueTask, which ties a queued task to one of these
     * phases.
     */
    public enum Phase {
        PRE, POST, FINAL
    }
}
