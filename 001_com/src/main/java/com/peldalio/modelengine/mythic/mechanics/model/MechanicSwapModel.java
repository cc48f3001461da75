/*
 * Replaces one model on the target with a model built from another blueprint, carrying over the
 * pitch lock, yaw lock and hurt flag. castAtEntity checks the entity, the old model id and the new
 * blueprint before changing anything, so a failed check leaves the entity as it was. Only after
 * these checks is the old model removed, its flags copied, the old model destroyed and the new one
 * added.
 */
package com.peldalio.modelengine.mythic.mechanics.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.logger.TLogger;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

public class MechanicSwapModel implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString newModelId;

    public MechanicSwapModel(MythicLineConfig config) {
        this.modelId = config.getPlaceholderString(new String[]{"m", "mid", "model", "modelid"}, null);
        this.newModelId = config.getPlaceholderString(new String[]{"n", "nid", "newmodel", "newmodelid"}, null);

        // The warning is logged each time a skill line using this mechanic is parsed, not on each
        // cast.
        TLogger.warn("The SwapModel mechanic would be deprecated very soon. Please use the Model mechanic.");
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(target.getUniqueId());
        if (modeledEntity == null) return SkillResult.CONDITION_FAILED;

        String id = MythicUtils.getOrNull(modelId, data, target);
        // The id must name a model currently on the entity, which ensures removeModel below gets a
        // known id.
        if (id == null || modeledEntity.getModel(id) == null) return SkillResult.INVALID_CONFIG;

        ModelBlueprint blueprint = MythicUtils.getBlueprintOrNull(MythicUtils.getOrNull(newModelId, data, target));
        if (blueprint == null) return SkillResult.INVALID_CONFIG;

        // The flags are read from oldModel after it is removed but before destroy is called, so
        // destroy must stay after the three copies.
        ActiveModel oldModel = modeledEntity.removeModel(id);
        ActiveModel newModel = ModelEngineAPI.createActiveModel(blueprint);
        newModel.setLockPitch(oldModel.isLockPitch());
        newModel.setLockYaw(oldModel.isLockYaw());
        newModel.setCanHurt(oldModel.isCanHurt());
        oldModel.destroy();

        modeledEntity.addModel(newModel, true);
        return SkillResult.SUCCESS;
    }
}
