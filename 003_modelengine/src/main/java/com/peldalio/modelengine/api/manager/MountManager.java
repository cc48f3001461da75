/*
 * Links vehicle entities to the modeled entities they drive or carry as passengers, with removal
 * per vehicle and lookup of the model from either side.
 */
package com.peldalio.modelengine.api.manager;

import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.entity.Entity;

public interface MountManager {

    void registerVehiclePair(Entity vehicle, ModeledEntity modeledEntity);

    void registerPassengerPair(Entity vehicle, ModeledEntity modeledEntity);

    void removeDriver(Entity vehicle);

    void removePassenger(Entity vehicle);

    ModeledEntity getVehicleModel(Entity about);

    ModeledEntity getPassengerModel(Entity about);
}
