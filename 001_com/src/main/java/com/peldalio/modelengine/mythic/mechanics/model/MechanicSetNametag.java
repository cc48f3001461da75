/*
 * Sets the nametag text and visibility of one named bone on a target's model each time the skill
 * is cast. The constructor reads the model id, bone id, tag and visible options from the skill
 * line. castAtEntity resolves the placeholders against this cast's metadata and target, then goes
 * from entity to model to bone and returns at the first link that is missing.
 */
package com.peldalio.modelengine.mythic.mechanics.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.Nameable;
import com.peldalio.modelengine.mythic.MythicUtils;
import com.peldalio.modelengine.mythic.utils.PlaceholderStringInstance;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

public class MechanicSetNametag implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString tag;
    private final boolean visible;

    public MechanicSetNametag(MythicLineConfig config) {
        this.modelId = config.getPlaceholderString(new String[]{"m", "mid", "model", "modelid"}, null);
        this.partId = config.getPlaceholderString(new String[]{"b", "bone"}, null);
        this.tag = config.getPlaceholderString(new String[]{"t", "tag"}, null);

        // Visibility is a plain boolean read once, so unlike the other options it cannot vary per
        // cast; it defaults to true.
        this.visible = config.getBoolean(new String[]{"v", "visible"}, true);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(target.getUniqueId());
        // A target with no modeled entity reports a failed condition rather than a config error,
        // since the skill line itself may be valid.
        if (modeledEntity == null)
            return SkillResult.CONDITION_FAILED;

        ActiveModel activeModel = MythicUtils.getActiveModelOrNull(modeledEntity, MythicUtils.getOrNull(modelId, data, target));
        if (activeModel == null)
            return SkillResult.INVALID_CONFIG;

        String boneId = MythicUtils.getOrNull(partId, data, target);
        if (boneId == null)
            return SkillResult.INVALID_CONFIG;

        // The bone is looked up only among the nametag handler's bones and cast to Nameable; an id
        // naming no such bone gives null and fails below.
        Nameable bone = (Nameable) activeModel.getNametagHandler().getBones().get(boneId);
        if (bone == null)
            return SkillResult.INVALID_CONFIG;

        // The tag is wrapped together with this cast's metadata and target rather than resolved to
        // a fixed string here.
        bone.setCustomName(new PlaceholderStringInstance(tag, data, target));
        bone.setCustomNameVisible(visible);

        return SkillResult.SUCCESS;
    }
}
