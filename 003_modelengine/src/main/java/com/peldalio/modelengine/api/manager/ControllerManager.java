/*
 * Registry of mount controllers by string id, offering lookup, creation by id, and an init flag.
 */
package com.peldalio.modelengine.api.manager;

import com.peldalio.modelengine.api.model.mount.controller.MountController;

public interface ControllerManager {

    void init();

    void registerController(String id, MountController controller);

    MountController getController(String id);

    MountController createController(String id);

    boolean isInit();
}
