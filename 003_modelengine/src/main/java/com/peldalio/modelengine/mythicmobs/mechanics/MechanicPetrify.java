/*
 * Skill mechanic that petrifies the models on a target entity, either one model picked by id or
 * all of its active models. The optional model id is read once from the skill line and resolved
 * again on each cast with that cast's data and target. The target's model holder is found by UUID
 * in the model registry, and a cast fails when the target has no models or the named model is
 * absent.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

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
import java.util.Set;

import org.bukkit.entity.Entity;

public class MechanicPetrify extends SkillMechanic implements ITargetedEntitySkill {

    /**
     * Stays null when no m, mid, model or modelid option is given, which selects the petrify-all
     * branch.
     */
    private final PlaceholderString modelId;

    public MechanicPetrify(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);
        this.modelId = mlc.getPlaceholderString(new String[]{"m", "mid", "model", "modelid"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitTarget.getUniqueId());

        if(modeledEntity == null)
            return false;

        // Resolved per cast so placeholders can give a different id for each target.
        String modelId = this.modelId == null ? null : this.modelId.get(data, target);

        if(modelId == null) {

            // The loop walks a copy of the key set, so it does not depend on the live active-model
            // map while each model is petrified.
            Set<String> ids = new HashSet<>(modeledEntity.getAllActiveModel().keySet());

            for(String model : ids) {
                modeledEntity.getActiveModel(model).petrify();
            }
        } else {

            ActiveModel model = modeledEntity.getActiveModel(modelId);
            // An id with no matching model on this entity makes the cast fail without touching the
            // other models.
            if(model == null)
                return false;

            model.petrify();
        }

        return true;
    }
}
