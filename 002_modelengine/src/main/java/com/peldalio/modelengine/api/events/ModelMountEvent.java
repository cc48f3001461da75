/*
 * A cancellable Bukkit event naming the modeled entity, the passenger getting on, the seat used,
 * and whether that passenger becomes the driver.
 */
package com.peldalio.modelengine.api.events;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.Mountable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@RequiredArgsConstructor
public class ModelMountEvent extends AbstractEvent implements Cancellable {
    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final ModeledEntity vehicle;
    private final Entity passenger;
    private final boolean isDriver;
    private final Mountable seat;
    /**
     * Left out of the generated constructor because it is not final, so the event starts
     * uncancelled until a listener calls setCancelled(true).
     */
    private boolean cancelled;

    @NotNull
    public HandlerList getHandlers() {
        return handlerList;
    }
}
