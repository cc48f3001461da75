/*
 * Reparents one part of a modeled entity's active model under another part of the same model, as a
 * MythicMobs targeted mechanic. The constructor reads the model, part and new-parent ids from the
 * skill line. castAtEntity resolves those ids against the target, finds the target's modeled
 * entity, detaches the part from its old parent or from the model's root part list, and attaches
 * it to the new parent. A missing entity, id, model or part leaves the model unchanged and returns
 * false.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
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
 * Moves a part of an active model, with its children, under another part of the same model, so it
 * follows that part from the next tick on.
 */
public class MechanicChangeParent extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString parentId;

    public MechanicChangeParent(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        // The new parent has its own keys (pp, parent, newparent), kept apart from the part's p
        // keys.
        parentId = mlc.getPlaceholderString(new String[] {"pp", "parent", "newparent"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        // The model is looked up on the target entity, not on the caster.
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());

        // Ids are resolved on each cast, so placeholders can name a different part for each
        // target; an option left out of the skill line stays null and stops the cast below.
        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);
        String parentId = this.parentId == null ? null : this.parentId.get(data, target);

        if (modeledEntity == null || modelId == null || partId == null || parentId == null)
            return false;

        ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
        if (activeModel == null)
            return false;
        PartEntity part = activeModel.getPartEntity(partId);
        PartEntity parent = activeModel.getPartEntity(parentId);
        if (part == null || parent == null)
            return false;

        // A root part is ticked from the model's part list, any other part by its parent.
        if (part.getParent() != null)
            part.getParent().removeChild(part);
        else
            activeModel.removePart(part);
        // Cutting the old link first keeps the part from being ticked both from its old place and
        // by the new parent.
        part.setParent(parent);
        parent.addChild(part);
        return true;
    }
}
