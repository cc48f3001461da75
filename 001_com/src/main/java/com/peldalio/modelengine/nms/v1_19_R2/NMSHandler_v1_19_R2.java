/*
 * Bundles an entity, a world and a network handler behind the NMSHandler interface. Each is
 * created once with this object, and each getter returns that same instance on every call.
 */
package com.peldalio.modelengine.nms.v1_19_R2;

import com.peldalio.modelengine.api.nms.NMSHandler;
import com.peldalio.modelengine.api.nms.entity.EntityHandler;
import com.peldalio.modelengine.api.nms.network.NetworkHandler;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.nms.v1_19_R2.entity.EntityHandlerImpl;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkHandlerImpl;
import com.peldalio.modelengine.nms.v1_19_R2.world.WorldHandlerImpl;

public class NMSHandler_v1_19_R2 implements NMSHandler {
    /**
     * Field initializers run in declaration order during construction, so the entity, world and
     * network handlers exist before any getter can run.
     */
    private final EntityHandler entityHandler = new EntityHandlerImpl();
    private final WorldHandler worldHandler = new WorldHandlerImpl();
    private final NetworkHandler networkHandler = new NetworkHandlerImpl();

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
}
