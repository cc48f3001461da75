/*
 * A skill mechanic that grafts a bone from another model's blueprint onto a part of an active
 * model on the target, or detaches such a grafted part again. All ids are placeholder strings read
 * from the skill line and resolved on each cast. Adding builds a part entity from the blueprint
 * bone, links it under the chosen parent part and into the model's index, generates its child
 * bones, then shows it to players in range. Removing unlinks a part in the opposite order. The
 * remove flag picks the branch, and the two branches need different ids.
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

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MechanicSubModel extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString sModelId;
    private final PlaceholderString sPartId;
    private final PlaceholderString customId;
    private final boolean remove;

    public MechanicSubModel(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        sModelId = mlc.getPlaceholderString(new String[] {"sm", "smid", "submodel", "submodelid"}, null);
        sPartId = mlc.getPlaceholderString(new String[] {"sp", "spid", "subpart", "subpartid"}, null);
        customId = mlc.getPlaceholderString(new String[] {"c", "cid", "customid"}, null);

        // Defaults to false, so the mechanic adds unless r or remove is true.
        remove = mlc.getBoolean(new String[] {"r", "remove"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitTarget.getUniqueId());

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);
        String subModelId = sModelId == null ? null : sModelId.get(data, target);
        String subPartId = sPartId == null ? null : sPartId.get(data, target);
        String customId = this.customId == null ? null : this.customId.get(data, target);

        // The part id is only required when adding; removal finds its part by custom id or sub
        // part id instead.
        if(modeledEntity != null && modelId != null && (remove || partId != null)) {
            ActiveModel currentModel = modeledEntity.getActiveModel(modelId);
            if(currentModel == null)
                return false;

            if(remove) {
                if(subPartId == null && customId == null)
                    return false;
                // A custom id takes priority over the sub part id, which matches how the add
                // branch indexes a part under its custom id; for example, with c=wing and sp=bone1
                // the lookup uses wing.
                PartEntity partEntity = currentModel.getPartEntity(customId != null ? customId : subPartId);
                if(partEntity == null)
                    return false;

                // The part's model is cleared first. The part is then dropped from the model's
                // index and part list and unlinked from its parent, undoing the links the add
                // branch makes.
                partEntity.clearModel();
                currentModel.removeFromIndex(partEntity);
                currentModel.removePart(partEntity);
                if(partEntity.getParent() != null)
                    partEntity.getParent().removeChild(partEntity);
            } else {
                if(subModelId == null)
                    return false;
                PartEntity partEntity = currentModel.getPartEntity(partId);
                if(partEntity == null)
                    return false;

                // The sub model id names the blueprint the new bone is taken from. A missing
                // blueprint or sub part bone fails the cast before anything is built.
                ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(subModelId);
                if(blueprint == null)
                    return false;
                BlueprintBone bone = blueprint.getBone(subPartId);
                if(bone == null)
                    return false;

                int id = bone.getItemId();
                PartEntity part = ModelEngineAPI.generatePartEntity(currentModel, bone);
                // When the id is -1, the data id is left as generatePartEntity set it.
                if(id != -1)
                    part.setDataId(id);
                // Size, head flag, owning model, part id and parent are all set before initialize
                // is called.
                part.setSmall(bone.getOption("small"));
                part.setActiveModel(currentModel);
                part.setPartId(subPartId);
                part.setParent(partEntity);
                part.setHead(bone.getOption("head"));
                part.initialize();

                // The custom id is set before indexing, because the index keys the part by it;
                // removal looks the part up by that id. The part is linked into its parent and
                // the model index before its descendants are generated from the bone's children.
                part.setCustomId(customId);
                partEntity.addChild(part);
                currentModel.addToIndex(part);

                part.generatePartEntities(blueprint, currentModel, bone.getChildren());
                // Shows the new part to each player that the modeled entity lists as in range at
                // cast time.
                for(Player player : currentModel.getModeledEntity().getPlayerInRange())
                    part.showModel(player);
            }
            return true;
        }
        return false;
    }
}
