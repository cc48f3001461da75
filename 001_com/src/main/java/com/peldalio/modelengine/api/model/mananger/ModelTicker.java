/*
 * Keeps the registry of modeled entities, which can be found by entity id or UUID, plus a registry
 * of sub hitboxes by UUID, and runs asynchronously every tick. Each tick first runs the queued
 * tasks that are old enough and then ticks every modeled entity. An entity whose tick returns
 * false is dismounted, destroyed and dropped from both maps. saveAllModels writes the model data
 * of each non-player entity into its persistent data as JSON.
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
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.Nullable;

public class ModelTicker extends BukkitRunnable {

    private final ModelEngineAPI api;

    /**
     * Maps an entity id to a UUID; the int overloads go through it to reach uuidLookup.
     */
    private final Map<Integer, UUID> entityIdLookup = Maps.newConcurrentMap();
    private final Map<UUID, ModeledEntity> uuidLookup = Maps.newConcurrentMap();

    private final Map<UUID, SubHitbox> subHitboxLookup = Maps.newConcurrentMap();

    /**
     * Maps each task to the time in milliseconds when it was queued.
     */
    private final Map<Runnable, Long> queuedTasks = Maps.newConcurrentMap();

    public ModelTicker(ModelEngineAPI api) {
        this.api = api;
    }

    public void start() {
        runTaskTimerAsynchronously(api, 0, 1);
    }

    /**
     * Queuing the same Runnable again overwrites its time, so its wait starts over.
     */
    public void queueTask(Runnable task) {
        queuedTasks.put(task, System.currentTimeMillis());
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();
        for (Runnable task : queuedTasks.keySet()) {
            Long time = queuedTasks.get(task);
            // Guards against the task being removed between reading its key and reading its time.
            if (time == null)
                continue;

            // A queued task runs once, after it has waited at least 50ms
            if (currentTime - time < 50)
                continue;

            // For example, a task queued at 1000ms is skipped by a pass at 1030 and run at 1060,
            // then removed.
            task.run();
            queuedTasks.remove(task);
        }

        for (UUID id : uuidLookup.keySet()) {
            ModeledEntity entity = uuidLookup.get(id);
            if (entity == null)
                continue;

            // A true result keeps the entity; false ends it.
            if (entity.tick())
                continue;

            entity.getMountManager().dismountAll();
            entity.destroy();
            entityIdLookup.remove(entity.getBase().getEntityId());
            uuidLookup.remove(id);
        }
    }

    public void registerModeledEntity(BaseEntity<?> base, ModeledEntity entity) {
        entityIdLookup.put(base.getEntityId(), base.getUniqueId());
        uuidLookup.put(base.getUniqueId(), entity);
    }

    public void removeModeledEntity(UUID id) {
        // Removes by UUID and destroys the model, and an unknown UUID does nothing; unlike the
        // tick path, mounts are not dismounted here.
        ModeledEntity model = uuidLookup.remove(id);
        if (model == null) {
            return;
        }

        entityIdLookup.remove(model.getBase().getEntityId());
        model.destroy();
    }

    @Nullable
    public ModeledEntity getModeledEntity(int id) {
        return getModeledEntity(entityIdLookup.get(id));
    }

    @Nullable
    public ModeledEntity getModeledEntity(@Nullable UUID id) {
        return id == null ? null : uuidLookup.get(id);
    }

    public boolean isModeledEntity(int id) {
        return isModeledEntity(entityIdLookup.get(id));
    }

    public boolean isModeledEntity(@Nullable UUID id) {
        return id != null && uuidLookup.containsKey(id);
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
            // Only originals that are Bukkit entities and not players are saved.
            if (!(model.getBase().getOriginal() instanceof Entity entity)) {
                continue;
            }
            if (entity instanceof Player) {
                continue;
            }

            EntityData data = new EntityData();
            data.save(model);
            entity.getPersistentDataContainer().set(EntityData.DATA_KEY, PersistentDataType.STRING, ModelEngineAPI.gson.toJson(data));
        }
    }

    public Set<UUID> getAllModeledEntityUUID() {
        // Returns the map's live key set, not a copy.
        return uuidLookup.keySet();
    }
}
