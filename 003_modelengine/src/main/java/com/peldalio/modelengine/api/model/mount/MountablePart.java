/*
 * Declares the passenger bookkeeping a model part must provide when it acts as a mount. Entities
 * are added or removed one at a time, and each call carries a flag about updating the original
 * passengers. The part can also report whether it holds a given rider or any riders, and return
 * its current riders as a list.
 */
package com.peldalio.modelengine.api.model.mount;

import java.util.List;

import org.bukkit.entity.Entity;

public interface MountablePart {

    /**
     * Add a passenger to this mount
     *
     * @param entity The entity to mount
     * @param update Whether to update the original passengers
     */
    void addPassenger(Entity entity, boolean update);

    /**
     * Remove a passenger from this mount
     *
     * @param entity The entity to remove
     * @param update Whether to update the original passengers
     */
    void removePassenger(Entity entity, boolean update);

    /**
     * Show the model's current health to the riders of this mount
     */
    void updateHealth();

    /**
     * Check if this mount has the passenger
     *
     * @param entity The passenger to check
     * @return True if the mount has the passenger
     */
    boolean hasPassenger(Entity entity);

    /**
     * Check if this mount has passengers
     *
     * @return True if there are passengers on this mount
     */
    boolean hasPassengers();

    /**
     * Get all passengers on this mount.
     *
     * @return A list with all passengers on this part
     */
    List<Entity> getPassengers();
}
