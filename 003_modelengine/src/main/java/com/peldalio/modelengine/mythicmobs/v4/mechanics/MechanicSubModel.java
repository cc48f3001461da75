/*
 * Skill mechanic that grafts a bone from another model blueprint onto a part of an active model on
 * the target, or removes such a grafted part. Adding resolves the host model and part, loads the
 * submodel blueprint and its bone, builds a new part entity, links it under the host part and into
 * the model's index, generates its child parts and shows it to players in range. Removing finds
 * the part by custom id or subpart id and undoes those links.
 */
package com.peldalio.modelengine.mythicmobs.v4.mechanics;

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

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class MechanicSubModel extends SkillMechanic implements ITargetedEntitySkill {

    /**
     * Host active model and the part the submodel attaches to.
     */
    private final PlaceholderString modelId;
    private final PlaceholderString partId;

    /**
     * Blueprint to copy from and the bone within it that becomes the new part.
     */
    private final PlaceholderString sModelId;
    private final PlaceholderString sPartId;

    /**
     * Stored on an added part; on removal it takes precedence over the subpart id.
     */
    private final PlaceholderString customId;
    private final boolean remove;

    public MechanicSubModel(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);

        sModelId = mlc.getPlaceholderString(new String[] {"sm", "smid", "submodel", "submodelid"}, null);
        sPartId = mlc.getPlaceholderString(new String[] {"sp", "spid", "subpart", "subpartid"}, null);

        customId = mlc.getPlaceholderString(new String[] {"c", "cid", "customid"}, null);
        remove = mlc.getBoolean(new String[] {"r", "remove"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {

        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(
                ((LivingEntity) BukkitAdapter.adapt(target)).getUniqueId()
        );

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);

        String smId = this.sModelId == null ? null : this.sModelId.get(data, target);
        String spId = this.sPartId == null ? null : this.sPartId.get(data, target);

        String cId = this.customId == null ? null : this.customId.get(data, target);

        // A model id is always required, but a host part id only when adding. For example, r=true
        // with m and c but no p passes this check.
        if (modeledEntity == null || modelId == null || (!remove && partId == null)) {
            return false;
        }

        ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
        if (activeModel == null) {
            return false;
        }

        if (remove) {
            if (spId == null && cId == null) {
                return false;
            }

            // When both ids are given, the custom id is used: c=x with sp=y looks up x.
            PartEntity pe = activeModel.getPartEntity(cId == null ? spId : cId);
            if (pe == null) {
                return false;
            }

            // The part is cleared, dropped from the index and part list, then detached from its
            // parent.
            pe.clearModel();
            activeModel.removeFromIndex(pe);
            activeModel.removePart(pe);
            if (pe.getParent() != null) {
                pe.getParent().removeChild(pe);
            }
        } else {
            if (smId == null) {
                return false;
            }

            PartEntity pe = activeModel.getPartEntity(partId);
            if (pe == null) {
                return false;
            }

            ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(smId);
            if (blueprint == null) {
                return false;
            }

            BlueprintBone bbone = blueprint.getBone(spId);
            if (bbone == null) {
                return false;
            }

            // An item id of -1 leaves the generated part's data id unchanged.
            int itemId = bbone.getItemId();
            PartEntity sube = ModelEngineAPI.generatePartEntity(activeModel, bbone);
            if (itemId != -1) {
                sube.setDataId(itemId);
            }

            // Size, owner, part id, parent and head flag are all set before initialize() is
            // called.
            sube.setSmall(bbone.getOption("small"));
            sube.setActiveModel(activeModel);
            // The part id is the subpart bone id, the same id a later remove with sp and no c
            // passes to getPartEntity.
            sube.setPartId(spId);
            sube.setParent(pe);
            sube.setHead(bbone.getOption("head"));
            sube.initialize();

            // Linking into the host part and the index comes before the child parts are generated
            // beneath the new part.
            pe.addChild(sube);
            activeModel.addToIndex(sube);

            // Builds the submodel bone's own children under the new part, taking them from the
            // same blueprint.
            sube.generatePartEntities(blueprint, activeModel, bbone.getChildren());
            sube.setCustomId(cId);

            // Only players currently in range of the modeled entity are shown the new part.
            for (Player player : activeModel.getModeledEntity().getPlayerInRange()) {
                sube.showModel(player);
            }
        }

        return true;
    }
}
