/*
 * Runs once per server tick and holds every live modeled entity, sub-hitbox entity and effect
 * entity by uuid. Each pass runs queued one-off tasks, ticks the entities, and drops those whose
 * tick fails. It then clears effects whose entity is dead and finally applies removals queued
 * since the last pass. Outside callers add entities directly, but removing entities and effects
 * only queues the uuid for the next pass.
 */
package com.peldalio.modelengine.manager;

import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.manager.ModelRunnable;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class MEModelRunnable extends BukkitRunnable implements ModelRunnable {

	/**
	 * Entities ticked each pass; sub-hitbox entities live in a separate map that is only used by
	 * lookups.
	 */
	private final Map<UUID, ModeledEntity> activeEntity;
	private final Map<UUID, ModeledEntity> activeSubHitbox;
	private final Map<UUID, VFXEntity> activeVFX;
	
	private final List<UUID> boundSubHitbox;
	private final List<UUID> removeQueue;
	private final List<UUID> removeVFXQueue;
	private final List<Runnable> delayedTask;
	
	public MEModelRunnable() {

		activeEntity = new ConcurrentHashMap<>();
		activeSubHitbox = new ConcurrentHashMap<>();
		activeVFX = new ConcurrentHashMap<>();

		boundSubHitbox = new ArrayList<>();
		// Removals are queued here and applied after ticking, so a removal requested during a pass
		// does not disturb the map being ticked.
		removeQueue = new CopyOnWriteArrayList<>();
		removeVFXQueue = new ArrayList<>();
        delayedTask = new CopyOnWriteArrayList<>();
	}

	@Override
	public void start() {

		if (ModelEngineAPI.api.getConfigManager().useAsync) {
			// Starts with no delay and repeats every tick, on an async thread when the config
			// enables it.
			runTaskTimerAsynchronously(ModelEngine.core, 0, 1);
		} else {
			runTaskTimer(ModelEngine.core, 0, 1);
		}
	}

	@Override
	public void run() {

	    // The loop walks a snapshot and removes each task after it runs, so each task runs once. A
	    // task added during the loop waits for the next pass.
	    for(Runnable runnable : new ArrayList<>(delayedTask)) {
	        if(runnable == null)
	            continue;
            runnable.run();
	        delayedTask.remove(runnable);
        }
		// tick all active entity
		Iterator<UUID> i = activeEntity.keySet().iterator();
		while (i.hasNext()) {
			UUID uuid = i.next();
			ModeledEntity entity = activeEntity.get(uuid);
			// A false tick result ends the entity: it leaves the map and its models are cleared.
			if (!entity.tick()) {
				i.remove();
				entity.clearModels();
			}
		}
		// Queued ids are applied after ticking, so such an entity still ticks once more in the
		// same pass. These removals do not clear models.
		for (UUID id : removeQueue) {
			activeEntity.remove(id);
			removeQueue.remove(id);
		}
		
		// tick all active vfx entity
		Iterator<UUID> vfxIterator = activeVFX.keySet().iterator();
		while (vfxIterator.hasNext()) {
			UUID uuid = vfxIterator.next();
			VFXEntity entity = activeVFX.get(uuid);
			// Effects are not ticked here; they are only dropped and cleared once their entity is
			// dead.
			if (entity.getEntity().isDead()) {
				vfxIterator.remove();
				entity.clear();
			}
		}
		for (UUID id : removeVFXQueue) {
			activeVFX.remove(id);
		}
		removeVFXQueue.clear();
	}

	@Override
	public void addModeledEntity(UUID id, ModeledEntity entity) {
		activeEntity.put(id, entity);
	}
	
	@Override
	public void registerSubHitbox(UUID id, ModeledEntity entity) {
		activeSubHitbox.put(id, entity);
	}

	@Override
	public void registerHitboxBound(UUID id) {
		boundSubHitbox.add(id);
	}
	
	public void registerVFX(UUID id, VFXEntity vfx) {
		activeVFX.put(id, vfx);
	}
	
	@Override
	public void removeModeledEntity(UUID id) {
		removeQueue.add(id);
	}

	@Override
	public void unregisterSubHitbox(UUID id) {
		activeSubHitbox.remove(id);
	}
	

	@Override
	public void unregisterHitboxBound(UUID id) {
		boundSubHitbox.remove(id);
	}
	
	public void unregisterVFX(UUID id) {
		removeVFXQueue.add(id);
	}
	
	@Override
	public void removeAllModeledEntity() {
		// Drops every entity without calling clearModels on it.
		activeEntity.clear();
	}
	
	@Override
	public void addPlayer(Player player) {

		// A joining player is added to every active entity, but not to sub-hitbox entities.
		for (ModeledEntity modeledEntity : activeEntity.values()) {
			modeledEntity.addPlayer(player);
		}
	}
	
	@Override
	public void removePlayer(Player player) {
		
		for (ModeledEntity modeledEntity : activeEntity.values()) {
			modeledEntity.removePlayer(player);
		}
	}

	@Override
    public void registerDelayedTask(Runnable runnable) {
	    delayedTask.add(runnable);
    }
	
	@Override
	public ModeledEntity getModeledEntity(UUID id) {
		ModeledEntity entity = activeEntity.get(id);
	
		if (entity == null) {
			// Falls back to the sub-hitbox map when the uuid is not an active entity.
			entity = activeSubHitbox.get(id);
		}
		return entity;
	}

	public VFXEntity getVFX(UUID id) {
		return activeVFX.get(id);
	}
	
	@Override
	public boolean isHitboxBound(UUID id) {
		return boundSubHitbox.contains(id);
	}
	
	@Override
	public Map<UUID, ModeledEntity> getAllModeledEntities() {
		return activeEntity;
	}
}
