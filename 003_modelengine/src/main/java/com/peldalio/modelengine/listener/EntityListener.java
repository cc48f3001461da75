/*
 * Passes damage and healing of modeled entities on to their models: damage that lands on a
 * vulnerable entity makes the model play its hurt reaction, and both damage and healing ask the
 * mount handler to update its health. Events for entities without a model are ignored.
 */
package com.peldalio.modelengine.listener;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;

public class EntityListener implements Listener {
    @EventHandler
    public void onEntityDamage(EntityDamageEvent e) {
        ModeledEntity entity = ModelEngineAPI.getModeledEntity(e.getEntity().getUniqueId());
        if (entity == null)
            return;
        // Invulnerable entities and events already cancelled by earlier listeners are skipped, so
        // no hurt reaction or health update happens for damage that will not land.
        if (!entity.getEntity().isInvulnerable() && !e.isCancelled()) {
            entity.hurt();
            entity.getMountHandler().updateHealth();
        }
    }

    @EventHandler
    public void onEntityHeal(EntityRegainHealthEvent e) {
        ModeledEntity entity = ModelEngineAPI.getModeledEntity(e.getEntity().getUniqueId());
        if (entity == null)
            return;
        // Only uncancelled healing reaches the mount handler.
        if (!e.isCancelled())
            entity.getMountHandler().updateHealth();
    }
}
