/*
 * Contract for the service that generates, registers and zips models, and that tracks modeled
 * entities and VFX entities by UUID. It also creates and restores modeled entities from Bukkit
 * entities or BaseEntity wrappers.
 */
package com.peldalio.modelengine.api.manager;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

public interface ModelManager {

    /**
     * An interface field is implicitly static and final, so every implementation shares this one
     * concurrent map, while its contents can still change.
     */
    Map<UUID, ModeledEntity> activeModel = new ConcurrentHashMap<>();

    void init();
    void generateModels();
    void registerModels();
    void createZip();
    void removeModeledEntity(UUID uuid);
    void removeAllModeledEntity();
    void registerVFX(UUID uuid, VFXEntity entity);
    void unregisterVFX(UUID uuid);

    ModelRegistry getModelRegistry();
    ModelRunnable getModelTicker();
    ModeledEntity getModeledEntity(UUID uuid);
    ModeledEntity getModeledEntityNoHitbox(UUID uuid);
    VFXEntity getVFX(UUID uuid);

    ModeledEntity createModeledEntity(Entity entity);
    ModeledEntity createModeledEntity(BaseEntity<?> entity);
    ModeledEntity restoreModeledEntity(Entity entity);
    ModeledEntity restoreModeledEntity(BaseEntity<?> entity);
    ActiveModel createActiveModel(String modelId);

    boolean isInit();
}
