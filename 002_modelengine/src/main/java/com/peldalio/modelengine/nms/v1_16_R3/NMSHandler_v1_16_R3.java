/*
 * Version-specific NMSHandler that supplies the entity, world and network handler implementations
 * for the v1_16_R3 server package. Each handler is created once, when this object is constructed,
 * and every getter call returns that same instance.
 */
package com.peldalio.modelengine.nms.v1_16_R3;

import com.peldalio.modelengine.api.nms.NMSHandler;
import com.peldalio.modelengine.api.nms.entity.EntityHandler;
import com.peldalio.modelengine.api.nms.network.NetworkHandler;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.nms.v1_16_R3.entity.EntityHandlerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkHandlerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.world.WorldHandlerImpl;

public class NMSHandler_v1_16_R3 implements NMSHandler {
    @Override
    public EntityHandler getEntityHandler() {
        return entityHandler;
    }

    @Override
    public WorldHandler getWorldHandler() {
        return worldHandler;
    }

    @Override
    public NetworkHandler getNetworkHandler() {
        return networkHandler;
    }

    /**
     * Field initializers run during construction, so the getters declared above never return null
     * even though they appear earlier in the class.
     */
    private final EntityHandler entityHandler = new EntityHandlerImpl();
    private final WorldHandler worldHandler = new WorldHandlerImpl();
    private final NetworkHandler networkHandler = new NetworkHandlerImpl();
}
