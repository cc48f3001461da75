/*
 * A skill mechanic that shows or hides the items drawn by matching parts of the target's active
 * models. Model id, part id, visibility and match mode come from the skill line. Each cast
 * resolves the two ids, then searches either the one named model or, when no model id is given,
 * every active model on the target, and sets item visibility on each matching part.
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

import org.bukkit.entity.Entity;

public class MechanicTogglePartVisibility extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final boolean visible;
    private final boolean exactMatch;

    public MechanicTogglePartVisibility(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model","modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part","partid"}, null);
        // Defaults to false, so omitting v hides the matched parts.
        visible = config.getBoolean(new String[] {"v", "visible", "visibility"}, false);
        // Passed unchanged to getPartEntities as its match mode; defaults to true.
        exactMatch = mlc.getBoolean(new String[] {"em", "exact", "match", "exactmatch"}, true);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitTarget.getUniqueId());

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);

        // A missing model id is not an error: it widens the search to all models. Finding no
        // matching part still returns true.
        if(modeledEntity != null && partId != null) {
            if(modelId == null) {
                for(ActiveModel currentModel : modeledEntity.getAllActiveModel().values())
                    for(PartEntity part : currentModel.getPartEntities(partId, exactMatch))
                        part.setItemVisibility(visible);
            } else {
                ActiveModel currentModel = modeledEntity.getActiveModel(modelId);
                // A named model that the target doesn't have fails the cast, unlike the all-models
                // path.
                if(currentModel == null)
                    return false;
                for(PartEntity part : currentModel.getPartEntities(partId, exactMatch))
                    part.setItemVisibility(visible);
            }
            return true;
        }
        return false;
    }
}
