/*
 * Skill mechanic that petrifies active models on a target that has a modeled entity. When the
 * model id option is set, only the model with that id is petrified; when it is absent, every
 * active model is. The option is read once at construction and resolved against the skill data and
 * target on each cast.
 */
package com.peldalio.modelengine.mythicmobs.v4.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import java.util.HashSet;

import org.bukkit.entity.LivingEntity;

public class MechanicPetrify extends SkillMechanic implements ITargetedEntitySkill {

	private final PlaceholderString modelId;
	
	public MechanicPetrify(CustomMechanic holder, MythicLineConfig mlc) {
		super(holder.getConfigLine(), mlc);
		// Marks the mechanic as not safe to run asynchronously.
		setAsyncSafe(false);
		
		// Accepts any of four aliases; the null default is what selects the all-models branch
		// below.
		modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
	}

	@Override
	public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {

		ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(((LivingEntity) BukkitAdapter.adapt(target)).getUniqueId());
		// The cast fails without touching anything when the target has no modeled entity.
		if (modeledEntity == null)
			return false;

		String modelId = this.modelId == null ? null : this.modelId.get(data, target);

		if (modelId == null) {
			// Copies the keys so the loop walks a snapshot, not the live key set of the model map.
			HashSet<String> keys = new HashSet<>(modeledEntity.getAllActiveModel().keySet());
			for (String key : keys)
				modeledEntity.getActiveModel(key).petrify();
		} else {
			ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
			// An id that matches no active model fails the cast instead of falling back to all
			// models.
			if (activeModel == null)
				return false;

			activeModel.petrify();
		}
		return true;
	}
}
