/*
 * Applies a configured default animation state to the models on a targeted entity, as a MythicMobs
 * skill mechanic. The constructor reads three placeholder options once. For each cast,
 * castAtEntity resolves them against the context and target, and maps the type text to an
 * ActiveModel.ModelState through getState. It then sets that default on one named model or on
 * every active model. A cast returns false when the target has no modeled entity, when no type is
 * given, or when a named model is missing.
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

import java.util.Locale;

import org.bukkit.entity.LivingEntity;

public class MechanicDefaultState extends SkillMechanic implements ITargetedEntitySkill {
    private final PlaceholderString modelId;
    private final PlaceholderString type;
    private final PlaceholderString state;

    public MechanicDefaultState(CustomMechanic cm, MythicLineConfig mlc) {
        super(cm.getConfigLine(), mlc);
        this.setAsyncSafe(false);
        // Each option accepts any of its listed aliases and is null when absent; those null
        // defaults are what castAtEntity checks to pick its branches.
        this.modelId = mlc.getPlaceholderString(new String[]{"m", "mid", "model", "modelid"}, null);
        this.type = mlc.getPlaceholderString(new String[]{"t", "type"}, null);
        this.state = mlc.getPlaceholderString(new String[]{"s", "state"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata context, AbstractEntity target) {
        // Any entity type may carry a model, so the target is looked up by its UUID alone.
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());
        if (modeledEntity == null)
            return false;

        String modelId = this.modelId == null ? null : this.modelId.get(context, target);
        String type = this.type == null ? null : this.type.get(context, target);
        String state = this.state == null ? null : this.state.get(context, target);

        if (type == null)
            return false;
        // Upper-casing with a fixed locale keeps the enum lookup independent of the server locale,
        // so "idle" becomes "IDLE" on every system.
        ActiveModel.ModelState modelState = getState(type.toUpperCase(Locale.ENGLISH));

        // Without a model id every active model gets the same default; with one, only that model
        // changes.
        if (modelId == null) {
            for (ActiveModel activeModel : modeledEntity.getAllActiveModel().values())
                activeModel.setDefaultState(modelState, state);
        } else {
            ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
            if (activeModel == null)
                return false;

            activeModel.setDefaultState(modelState, state);
        }
        return true;
    }

    // Unknown state types fall back to IDLE
    private ActiveModel.ModelState getState(String s) {
        try {
            return ActiveModel.ModelState.valueOf(s);
        } catch (IllegalArgumentException e) {
            return ActiveModel.ModelState.IDLE;
        }
    }
}
