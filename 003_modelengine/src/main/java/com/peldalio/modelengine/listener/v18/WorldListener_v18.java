/*
 * When a batch of entities loads, asks the model manager to rebuild any saved model on each one
 * and has each rebuilt model detect players. Until the manager exists, the event is ignored.
 */
package com.peldalio.modelengine.listener.v18;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.manager.ModelManager;
import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;

public class WorldListener_v18 implements Listener {

    @EventHandler
    public void onChunkLoad(EntitiesLoadEvent e) {
        ModelManager manager = ModelEngineAPI.api.getModelManager();
        if(manager == null)
            return;
        for(Entity entity : e.getEntities()) {
            // Players, dead entities and entities without saved model data come back null and are
            // skipped. Dead entities are also removed by the manager.
            ModeledEntity model = manager.restoreModeledEntity(entity);
            if(model == null)
                continue;
            model.detectPlayers();
        }
    }
}
