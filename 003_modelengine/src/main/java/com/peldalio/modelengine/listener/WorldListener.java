/*
 * When a chunk loads, gets each entity's model through the model manager and has every model found
 * detect nearby players. Nothing happens while the model manager is null.
 */
package com.peldalio.modelengine.listener;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.manager.ModelManager;
import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public class WorldListener implements Listener {

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent e) {
        ModelManager manager = ModelEngineAPI.api.getModelManager();
        if (manager == null)
            return;
        Chunk chunk = e.getChunk();
        for (Entity entity : chunk.getEntities()) {
            ModeledEntity model = manager.restoreModeledEntity(entity);
            // restoreModeledEntity returns null for entities without a model, which are skipped.
            if (model != null)
                model.detectPlayers();
        }
    }
}
