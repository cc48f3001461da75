/*
 * Links entities to the modeled entity they drive or ride, with separate maps for drivers and
 * passengers. The maps are keyed by the Entity object itself.
 */
package com.peldalio.modelengine.manager;

import com.peldalio.modelengine.api.manager.MountManager;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Entity;

public class MEMountManager implements MountManager {

	private final Map<Entity, ModeledEntity> vehicleMap;
	private final Map<Entity, ModeledEntity> passengerMap;
	
	public MEMountManager() {
		vehicleMap = new HashMap<>();
		passengerMap = new HashMap<>();
	}
	
	@Override
	public void registerVehiclePair(Entity driver, ModeledEntity model) {
		// One model per driver; registering the same driver again replaces its model.
		vehicleMap.put(driver, model);
	}

	@Override
	public void registerPassengerPair(Entity passenger, ModeledEntity model) {
		passengerMap.put(passenger, model);
	}

	@Override
	public void removeDriver(Entity driver) {
		// Removing an entity that was never registered has no effect.
		vehicleMap.remove(driver);
	}

	@Override
	public void removePassenger(Entity passenger) {
		passengerMap.remove(passenger);
	}

	@Override
	public ModeledEntity getVehicleModel(Entity entity) {
		// Returns null for an entity that is not driving anything.
		return vehicleMap.get(entity);
	}

	@Override
	public ModeledEntity getPassengerModel(Entity entity) {
		return passengerMap.get(entity);
	}

}
