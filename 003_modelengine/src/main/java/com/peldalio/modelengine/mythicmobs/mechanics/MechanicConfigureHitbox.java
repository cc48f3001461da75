/*
 * Changes the share of damage that one sub-hitbox part of a target's active model passes on to the
 * model's entity. The constructor reads the model and part ids as placeholders and the share as a
 * fixed number. castAtEntity resolves the ids for the target, finds the active model and the part,
 * and writes the share onto that part's hitbox.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MESubHitboxEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

/**
 * Sets how much of the damage a sub-hitbox of the target's model takes is passed on to the
 * model's entity: 1 passes all of it, 0 none.
 */
public class MechanicConfigureHitbox extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    /**
     * Read once from the line rather than as a placeholder, so every cast of this mechanic sets
     * the same value.
     */
    private final double passPercentage;

    public MechanicConfigureHitbox(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        // A new hitbox passes all damage on.
        passPercentage = mlc.getDouble(new String[] {"pp", "pass", "passpercentage"}, 1);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);

        if (modeledEntity == null || modelId == null || partId == null)
            return false;

        ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
        if (activeModel == null)
            return false;
        PartEntity part = activeModel.getPartEntity(partId);
        // instanceof also rejects a null part, so an unknown part id and a part that is not a
        // sub-hitbox both fail with false. Past this check the share is narrowed to float, so 0.25
        // passes a quarter of the damage on.
        if (!(part instanceof MESubHitboxEntity))
            return false;

        ((MESubHitboxEntity) part).getHitbox().passPercentage((float) passPercentage);
        return true;
    }
}
