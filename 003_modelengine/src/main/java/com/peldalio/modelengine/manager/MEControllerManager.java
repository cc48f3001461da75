/*
 * Keeps a registry of mount controllers by string id. init() fills it with five built-in
 * controllers; callers can add more or replace them under any id. createController hands out the
 * result of getInstance() on the registered controller.
 */
package com.peldalio.modelengine.manager;

import com.peldalio.modelengine.api.manager.ControllerManager;
import com.peldalio.modelengine.api.model.mount.controller.FlyingMountController;
import com.peldalio.modelengine.api.model.mount.controller.FlyingMountController_v16;
import com.peldalio.modelengine.api.model.mount.controller.ForcedFlyingMountController;
import com.peldalio.modelengine.api.model.mount.controller.ForcedWalkingMountController;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.controller.WalkingMountController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MEControllerManager implements ControllerManager {

	/**
	 * A concurrent map, so lookups and registrations may happen from different threads.
	 */
	private final Map<String, MountController> controllerMap = new ConcurrentHashMap<>();
	
	private boolean init = false;
	
	@Override
	public void init() {
		
		// These ids are the strings callers pass to getController or createController.
		this.registerController("walking", new WalkingMountController());
		this.registerController("flying", new FlyingMountController());
		this.registerController("flying_v16", new FlyingMountController_v16());
		
		this.registerController("force_walking", new ForcedWalkingMountController());
		this.registerController("force_flying", new ForcedFlyingMountController());

		// Set only after all five built-ins are registered, so isInit() is true only once lookups
		// of these ids succeed.
		init = true;
	}
	
	@Override
	public void registerController(String id, MountController controller) {
		// Registering an id that already exists replaces the earlier controller.
		this.controllerMap.put(id, controller);
		
	}

	@Override
	public MountController getController(String id) {
		return this.controllerMap.get(id);
	}

	@Override
	public MountController createController(String id) {
		
		// An unknown id gives null instead of throwing. A known id returns whatever that
		// controller's getInstance() produces.
		MountController m = this.getController(id);
		if(m == null)
			return null;
		
		return m.getInstance();
	}

	@Override
	public boolean isInit() {
		return init;
	}

}
