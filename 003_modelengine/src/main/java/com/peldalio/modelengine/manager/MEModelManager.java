/*
 * Sets up and owns the model pipeline. A generator writes model files into the plugin's cache
 * folder, a registry loads them as blueprints, and a ticker holds the live modeled entities and
 * effects and runs them every tick. init() must run first: most other methods delegate to the
 * ticker or registry it creates. restoreModeledEntity rebuilds a modeled entity from the data
 * saved on an entity, recreating its models, states, parts, name tags and hitbox.
 */
package com.peldalio.modelengine.manager;

import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.api.manager.ModelManager;
import com.peldalio.modelengine.api.manager.ModelRegistry;
import com.peldalio.modelengine.api.manager.ModelRunnable;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.model.base.BukkitEntity;
import com.peldalio.modelengine.api.model.base.BukkitPlayer;
import com.peldalio.modelengine.api.model.base.EntityData;
import com.peldalio.modelengine.api.vfx.VFXEntity;
import com.peldalio.modelengine.model.MEActiveModel;
import com.peldalio.modelengine.model.MEModeledEntity;
import com.peldalio.modelengine.model.MEModeledPlayer;

import java.io.File;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MEModelManager implements ModelManager {

	private ModelGenerator generator;
	private ModelRegistry registry;
	private MEModelRunnable modelTicker;
	
	private boolean init = false;
	
	@Override
	public void init() {
		
		// Generation must finish before registerModels reads the cache, and zipping must come
		// after, so the zip includes the fresh files.
		generator = ModelEngine.core.getModelGenerator();
        registry = new MEModelRegistry();
		modelTicker = new MEModelRunnable();
		
		if (ModelEngine.core.getConfigManager().generateOnStart) {
			this.generateModels();
		}
		this.registerModels();
		if (ModelEngineAPI.api.getConfigManager().createZip) {
			this.createZip();
		}

		// The ticker starts last, after all blueprints are registered.
		modelTicker.start();
		
		init = true;
	}

	@Override
	public void generateModels() {
		ModelEngine.sendMessage(ChatColor.AQUA + "[Model Engine] Generator Activated.");
		// When the config asks for it, the old cache is cleared first, so stale model files are
		// not kept alongside the new ones.
		if (ModelEngine.core.getConfigManager().autoClearCache) {
			generator.clearCache();
		}
		generator.generateModels();
	}

	@Override
	public void registerModels() {
		// Clearing the live map first means a reload drops models whose files are gone, instead of
		// keeping their old blueprints.
		this.getModelRegistry().getRegisteredModel().clear();

		// A failure on one model file does not stop registration of the remaining files. The exception is only printed,
		// never rethrown.
		try {
			// Models are read from the "cache" folder under the plugin data folder. The folder is
			// created if missing, so a first start finds it empty rather than absent.
			File pluginFolder = new File(ModelEngine.core.getDataFolder(), "cache");
			if (!pluginFolder.exists()) {
				pluginFolder.mkdirs();
			}

			for (File modelFile : pluginFolder.listFiles()) {
				try {
					registry.registerModel(modelFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void createZip() {
		// Zipping runs on an async task, so it does not stall the server thread. The two messages
		// bracket it on that task.
		Bukkit.getScheduler().runTaskAsynchronously(ModelEngineAPI.api, () -> {
			ModelEngine.sendMessage(ChatColor.GREEN + "[Model Engine] Generating zipped resource pack.");
			ModelEngineAPI.api.getModelGenerator().generateZipped();
			ModelEngine.sendMessage(ChatColor.GREEN + "[Model Engine] Resource pack zipped.");
		});
	}

	@Override
	public void removeModeledEntity(UUID id) {
		// The ticker only queues the id; the entity leaves the active map on its next pass.
		modelTicker.removeModeledEntity(id);
	}

	@Override
	public void removeAllModeledEntity() {
		modelTicker.removeAllModeledEntity();
	}
	
	@Override
	public void registerVFX(UUID id, VFXEntity vfx) {
		modelTicker.registerVFX(id, vfx);
	}
	
	@Override
	public void unregisterVFX(UUID id) {
		modelTicker.unregisterVFX(id);
	}

	@Override
	public ModelRegistry getModelRegistry() {
		return registry;
	}

	@Override
	public ModelRunnable getModelTicker() {
		return modelTicker;
	}
	
	@Override
	public ModeledEntity createModeledEntity(Entity entity) {
		if (entity instanceof Player) {
			// Players get a player-specific modeled entity. Any other entity is wrapped and
			// handled by the BaseEntity overload.
			return new MEModeledPlayer(new BukkitPlayer((Player) entity));
		} else {
			return createModeledEntity(new BukkitEntity(entity));
		}
	}
	
	@Override
	public ModeledEntity createModeledEntity(BaseEntity<?> entity) {
		return new MEModeledEntity(entity);
	}
	
	@Override
	public ModeledEntity restoreModeledEntity(Entity entity) {		
		if (entity instanceof Player) {
			// Players are never restored from saved data.
			return null;
		} else {
			return restoreModeledEntity(new BukkitEntity(entity));
		}
	}
	
	@Override
	public ModeledEntity restoreModeledEntity(BaseEntity<?> entity) {
		if (entity == null) {
			return null;
		}

		// A dead entity found while restoring is removed rather than given a model.
		if (entity.isDead()) {
			entity.remove();
			return null;
		}
		
		EntityData entityData = entity.loadModelInfo();
		if (entityData == null) {
			return null;
		}

		// A model the ticker already holds on this entity object is returned as it is, without
		// reapplying the saved data. On 1.14 to 1.16.5 an entity that unloads with its chunk is not
		// dead and loads again as a new object with the same uuid: a model held on another object is
		// cleared, and the saved data builds it afresh on the loaded entity.
		ModeledEntity me = getModeledEntity(entity.getUniqueId());
		if (me != null && me.getEntity().getBase() != entity.getBase()) {
			me.clearModels();
			me = null;
		}
		if (me == null) {
			me = createModeledEntity(entity);

			for (String modelId : entityData.models.keySet()) {
				// Saved models whose blueprint is no longer registered are skipped, so a deleted
				// model file does not break the load.
				if (ModelEngineAPI.getModelBlueprint(modelId) == null) {
					continue;
				}

				ActiveModel activeModel = ModelEngineAPI.createActiveModel(modelId);
				me.addActiveModel(activeModel);

				EntityData.ModelData modelData = entityData.models.get(modelId);
				for (String state : modelData.states.keySet()) {
					EntityData.StateData stateData = modelData.states.get(state);
					// Each saved state is added back with its saved lerpOut and speed; the second
					// argument is fixed at 0.
					activeModel.addState(state, 0, stateData.lerpOut, stateData.speed);
				}
				
				for (String part : modelData.parts.keySet()) {
					PartEntity partEntity = activeModel.getPartEntity(part);
					// Saved part data for a part the current blueprint lacks is ignored.
					if (partEntity == null) {
						continue;
					}

					EntityData.PartData partData = modelData.parts.get(part);
					partEntity.setEnchant(partData.enchant);
					partEntity.updateDataId(partData.data);
					partEntity.setDefaultColor(partData.color);
					partEntity.setItemVisibility(partData.visible);
				}
				
				// The clamp is saved in degrees and converted to radians, e.g. 90 gives about
				// 1.571.
				activeModel.setClamp(Math.toRadians(modelData.bodyClamp));
			}

			for (String tag : entityData.nametags.keySet()) {
				EntityData.NametagData nametagData = entityData.nametags.get(tag);
				me.getNametagHandler().setCustomName(tag, nametagData.text);
				me.getNametagHandler().setCustomNameVisibility(tag, nametagData.visible);
			}

			me.lockPitch(entityData.lockPitch);
			me.lockYaw(entityData.lockYaw);
			me.setStepHeight(entityData.stepHeight);
			// The hitbox saved with the entity overrides the default one.
			me.overrideHitbox(entityData.hitbox.width, entityData.hitbox.height, entityData.hitbox.eyeHeight);
            // The base entity is made invisible so that only the model shows.
            me.setInvisible(true);
		}

        return me;
	}
	
	@Override
	public ModeledEntity getModeledEntity(UUID id) {
		// Before init() the ticker is null, so lookups return null instead of failing.
		if (modelTicker == null) {
			return null;
		}
		return modelTicker.getModeledEntity(id);
	}
	
	@Override
	public ModeledEntity getModeledEntityNoHitbox(UUID id) {
		if (modelTicker == null) {
			return null;
		}
		// Reads only the active-entity map, unlike getModeledEntity, which also falls back to the
		// sub-hitbox map.
		return modelTicker.getAllModeledEntities().get(id);
	}
	
	@Override
	public VFXEntity getVFX(UUID id) {
		return modelTicker.getVFX(id);
	}

	@Override
	public ActiveModel createActiveModel(String modelId) {
		return new MEActiveModel(modelId);
	}

	@Override
	public boolean isInit() {
		return init;
	}
}
