/*
 * Swaps the item shown on one part of a target's active model for the item of a bone from a model
 * blueprint, and leaves the part's bone and animations as they are. The constructor reads four
 * placeholder options. castAtEntity resolves them against the skill data and target, then looks up
 * the modeled entity, active model, part, blueprint and bone in turn, and returns false at the
 * first lookup that comes back empty. The part gets the bone's item id only when every step
 * succeeds.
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
 * Makes one part of an active model show the item of a bone from another model's blueprint.
 */
public class MechanicChangePart extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString newModelId;
    private final PlaceholderString newPartId;

    public MechanicChangePart(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        // Marked not async-safe because the mechanic changes live model parts, so MythicMobs keeps
        // it on the main thread.
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        newModelId = mlc.getPlaceholderString(new String[] {"nm", "nmid", "newmodel", "newmodelid"}, null);
        newPartId = mlc.getPlaceholderString(new String[] {"np", "npid", "newpart", "newpartid"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());

        // All four strings are resolved before any null check, so placeholders are evaluated even
        // when the target turns out to have no modeled entity.
        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);
        String newModelId = this.newModelId == null ? null : this.newModelId.get(data, target);
        // Without a new part id the bone of the same name is taken.
        String newPartId = this.newPartId == null ? partId : this.newPartId.get(data, target);

        if (modeledEntity == null || modelId == null || partId == null || newModelId == null)
            return false;

        ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
        if (activeModel == null)
            return false;
        PartEntity part = activeModel.getPartEntity(partId);
        if (part == null)
            return false;

        ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(newModelId);
        if (blueprint == null)
            return false;
        // For example, with m=dragon, p=head, nm=dragon_armored and no np, the head part of the
        // active dragon model gets the item of the head bone in the dragon_armored blueprint.
        BlueprintBone bone = blueprint.getBone(newPartId);
        // -1 marks a bone without an item, which has nothing to show.
        if (bone == null || bone.getItemId() == -1)
            return false;

        part.updateDataId(bone.getItemId());
        return true;
    }
}
