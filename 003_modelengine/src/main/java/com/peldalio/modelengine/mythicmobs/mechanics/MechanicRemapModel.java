/*
 * Resolves a model id and a new model id for the target, then finds the active model and the new
 * model's blueprint. Every part of that active model is matched to the blueprint's bone with the
 * same part id, and each matched bone that has an item gives its item id to the part.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

/**
 * Keeps an active model's bones and animations but shows on each part the item of the bone with
 * the same id in another model's blueprint. Parts the other model lacks keep their item.
 */
public class MechanicRemapModel extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString newModelId;

    public MechanicRemapModel(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        // The new model option uses the short keys n and nid, not the nm and nmid read by
        // MechanicChangePart.
        newModelId = mlc.getPlaceholderString(new String[] {"n", "nid", "newmodel", "newmodelid"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String newModelId = this.newModelId == null ? null : this.newModelId.get(data, target);

        if (modeledEntity == null || modelId == null || newModelId == null)
            return false;

        ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
        ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(newModelId);
        if (activeModel == null || blueprint == null)
            return false;

        // For example, an active model with parts body, head and tail, remapped to a blueprint
        // whose body and head bones have items, changes body and head, and tail keeps its item.
        for (PartEntity part : activeModel.getPartEntities().values()) {
            BlueprintBone bone = blueprint.getBone(part.getPartId());
            // -1 means the bone has no item, so such parts are skipped like parts with no bone.
            // The cast returns true even when no part changed.
            if (bone != null && bone.getItemId() != -1)
                part.updateDataId(bone.getItemId());
        }
        return true;
    }
}
