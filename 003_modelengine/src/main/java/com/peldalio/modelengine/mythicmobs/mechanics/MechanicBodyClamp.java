/*
 * Applies a body clamp angle to the models on a targeted entity when a skill casts this mechanic.
 * The constructor reads an optional model id and an angle in degrees from the skill line. On each
 * cast it resolves both for the current target, converts the angle to radians and applies it to
 * one named model or to every active model.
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
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderDouble;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.LivingEntity;

public class MechanicBodyClamp extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderDouble clamp;

    public MechanicBodyClamp(CustomMechanic holder, MythicLineConfig config) {
        super(holder.getConfigLine(), config);
        // Declares the mechanic not async-safe, so the cast runs on the main thread while it
        // changes model state.
        setAsyncSafe(false);

        // The default is null, so a skill line with none of these keys clamps every active model
        // of the target.
        this.modelId = config.getPlaceholderString(new String[] { "m", "mid", "model", "modelid" }, null);
        // The angle is in degrees and defaults to 50; it is turned into radians only at cast time.
        this.clamp = config.getPlaceholderDouble(new String[] { "c", "angle", "clamp" }, 50d);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity aTarget) {

        // Returns false when the target has no modeled entity.
        ModeledEntity modeled = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(aTarget).getUniqueId());
        if (modeled == null)
            return false;

        String id = modelId == null ? null : modelId.get(data, aTarget);
        // For example, the default 50 becomes about 0.873 radians.
        double clampAngle = Math.toRadians(clamp.get(data, aTarget));
        // With no id, every active model is clamped and the cast succeeds; with an id, false means
        // that model is not active on the target.
        if (id == null) {
            for (ActiveModel active : modeled.getAllActiveModel().values())
                active.setClamp(clampAngle);
        } else {
            ActiveModel active = modeled.getActiveModel(id);
            if (active == null)
                return false;
            active.setClamp(clampAngle);
        }
        return true;
    }
}
