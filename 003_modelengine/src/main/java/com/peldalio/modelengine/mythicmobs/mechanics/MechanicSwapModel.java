/*
 * A skill mechanic that replaces one active model on the target with another. It resolves the old
 * and new model ids for the cast, removes the old model from the target's modeled entity, and adds
 * a newly built active model for the new id. Nothing is swapped when the target has no modeled
 * entity or lacks the old model.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.model.MEActiveModel;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import java.util.UUID;

import org.bukkit.entity.Entity;

public class MechanicSwapModel extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString newModelId;

    public MechanicSwapModel(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        newModelId = mlc.getPlaceholderString(new String[] {"n", "nid", "newmodel", "newmodelid"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        UUID uuid = bukkitTarget.getUniqueId();

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String newModelId = this.newModelId == null ? null : this.newModelId.get(data, target);

        // Only a missing id fails the cast. A target without a modeled entity, or one that lacks
        // the old model, still returns true with nothing changed.
        if(modelId != null && newModelId != null) {
            ModeledEntity ent = ModelEngineAPI.getModeledEntity(uuid);

            if(ent != null) {
                if(!ent.getAllActiveModel().containsKey(modelId))
                    return true;
                // For example, m=body n=body_armored removes body and then adds body_armored.
                ent.removeModel(modelId);
                ent.addActiveModel(new MEActiveModel(newModelId));
            }
            return true;
        }
        return false;
    }
}
