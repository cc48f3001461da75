/*
 * Registry and tick loop for modeled entities. It maps integer entity ids to UUIDs, UUIDs to
 * modeled entities, and sub-hitbox entity UUIDs to their bones. Every tick it calls tick on each
 * modeled entity off the main thread. An entity whose tick returns false is dismounted, destroyed
 * and dropped from both entity maps.
 */
package com.peldalio.modelengine.api.model.mananger;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.utils.data.EntityData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class ModelTicker extends BukkitRunnable {

    private final ModelEngineAPI api;
    /**
     * Concurrent maps let run remove entries while it iterates, and let other threads look models
     * up meanwhile.
     */
    private final Map<Integer, UUID> entityIdLookup = Maps.newConcurrentMap();
    private final Map<UUID, ModeledEntity> uuidLookup = Maps.newConcurrentMap();
    private final Map<UUID, SubHitbox> subHitboxLookup = Maps.newConcurrentMap();

    public ModelTicker(ModelEngineAPI api) {
        this.api = api;
    }

    public void start() {
        runTaskTimerAsynchronously(api, 0, 1);
    }

    @Override
    public void run() {
        for (UUID id : uuidLookup.keySet()) {
            // Another thread may have removed this entry after the key set was read, so a null is
            // skipped.
            ModeledEntity entity = uuidLookup.get(id);
            if (entity == null)
                continue;
            if (!entity.tick()) {
                entity.getMountManager().dismountAll();
                entity.destroy();

                entityIdLookup.remove(entity.getBase().getEntityId());
                uuidLookup.remove(id);
            }
        }
    }

    public void registerModeledEntity(BaseEntity<?> base, ModeledEntity entity) {
        entityIdLookup.put(base.getEntityId(), base.getUniqueId());
        uuidLookup.put(base.getUniqueId(), entity);
    }

    public void removeModeledEntity(UUID id) {
        // An unknown id returns quietly; unlike the tick path, this removal does not call
        // dismountAll.
        ModeledEntity model = uuidLookup.remove(id);
        if (model == null)
            return;

        entityIdLookup.remove(model.getBase().getEntityId());
        model.destroy();
    }

    public ModeledEntity getModeledEntity(int id) {
        // Two-step lookup, for example id 42 to its UUID to the model; an id that was never
        // registered yields null.
        return entityIdLookup.containsKey(id) ? getModeledEntity(entityIdLookup.get(id)) : null;
    }

    public ModeledEntity getModeledEntity(UUID id) {
        return uuidLookup.get(id);
    }

    public boolean isModeledEntity(int id) {
        return entityIdLookup.containsKey(id) && isModeledEntity(entityIdLookup.get(id));
    }

    public boolean isModeledEntity(UUID id) {
        return uuidLookup.containsKey(id);
    }

    public void registerSubHitbox(UUID uuid, SubHitbox subHitbox) {
        subHitboxLookup.put(uuid, subHitbox);
    }

    public void registerSubHitbox(SubHitbox subHitbox) {
        subHitboxLookup.put(subHitbox.getSubHitboxEntity().getUniqueId(), subHitbox);
    }

    public void removeSubHitbox(UUID uuid) {
        subHitboxLookup.remove(uuid);
    }

    public SubHitbox getSubHitboxBone(UUID uuid) {
        return subHitboxLookup.get(uuid);
    }

    public boolean isSubHitbox(UUID uuid) {
        return subHitboxLookup.containsKey(uuid);
    }

    public boolean isModeledEntityOrSubHitbox(UUID uuid) {
        return isModeledEntity(uuid) || isSubHitbox(uuid);
    }

    public void saveAllModels() {
        for (ModeledEntity model : uuidLookup.values()) {
            // Only bases whose original object is a Bukkit Entity have a persistent data container
            // to write to; all others are skipped.
            if (!(model.getBase().getOriginal() instanceof Entity entity))
                continue;

            EntityData data = new EntityData();
            data.save(model);
            // The model's state is stored as a JSON string under EntityData.DATA_KEY and replaces
            // any earlier value.
            entity.getPersistentDataContainer().set(EntityData.DATA_KEY, PersistentDataType.STRING, ModelEngineAPI.gson.toJson(data));
        }
    }

    public Set<UUID> getAllModeledEntityUUID() {
        // Returns the live key view, which reflects later registrations and removals.
        return uuidLookup.keySet();
    }
}
