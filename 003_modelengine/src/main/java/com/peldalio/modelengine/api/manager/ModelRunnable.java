/*
 * Ticker contract that tracks modeled entities by UUID, with separate registration for
 * sub-hitboxes and hitbox bounds, the players it serves, and runnables handed to
 * registerDelayedTask; start begins it. Add and remove calls come in matching pairs for each kind
 * of registration.
 */
package com.peldalio.modelengine.api.manager;

import com.peldalio.modelengine.api.model.ModeledEntity;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface ModelRunnable {

    void start();

    void addModeledEntity(UUID uuid, ModeledEntity modeledEntity);

    void registerSubHitbox(UUID uuid, ModeledEntity modeledEntity);

    void registerHitboxBound(UUID uuid);

    void removeModeledEntity(UUID uuid);

    void unregisterSubHitbox(UUID uuid);

    void unregisterHitboxBound(UUID uuid);

    void removeAllModeledEntity();

    void addPlayer(Player player);

    void removePlayer(Player player);

    void registerDelayedTask(Runnable run);

    ModeledEntity getModeledEntity(UUID uuid);

    boolean isHitboxBound(UUID uuid);

    Map<UUID, ModeledEntity> getAllModeledEntities();
}
