package com.peldalio.modelengine.api.model.armorstand;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Entity that carries passengers. The flag tells whether the entity is (or was) the driver, and
 * updateHealth shows the model's health to its riders.
 */
public interface IMount {

    void addPassenger(Entity entity, boolean isDriver);

    void removePassenger(Entity entity, boolean isDriver);

    void updateHealth();

    List<Entity> getPassengers();
}
