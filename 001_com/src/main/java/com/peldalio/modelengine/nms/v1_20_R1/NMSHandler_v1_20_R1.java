/*
 * Gives the v1_20_R1 NMSHandler, which builds one entity, one world and one network handler
 * implementation when it is constructed and hands back those same instances on each getter call.
 */
package com.peldalio.modelengine.nms.v1_20_R1;

import com.peldalio.modelengine.api.nms.NMSHandler;
import com.peldalio.modelengine.api.nms.entity.EntityHandler;
import com.peldalio.modelengine.api.nms.network.NetworkHandler;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.nms.v1_20_R1.entity.EntityHandlerImpl;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkHandlerImpl;
import com.peldalio.modelengine.nms.v1_20_R1.world.WorldHandlerImpl;

public class NMSHandler_v1_20_R1 implements NMSHandler {

    /**
     * All three handlers are final and created once per NMSHandler_v1_20_R1, so any state they
     * keep is shared by every caller of the getters.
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
