package com.peldalio.modelengine.api.model.armorstand;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;

/**
 * Entity that carries passengers. getUniqueId identifies the mount itself.
 */
public interface IMount {

    void addPassenger(Entity entity);

    void removePassenger(Entity entity);

    List<Entity> getPassengers();

    UUID getUniqueId();
}
