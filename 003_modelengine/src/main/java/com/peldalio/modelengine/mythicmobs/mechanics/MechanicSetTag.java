/*
 * Skill mechanic that sets a custom nametag on a bone of a target's model and can make it visible.
 * The bone, tag text and visibility come from the skill line. On a cast, the bone placeholder is
 * resolved for this target. The tag is passed to the model's nametag handler as a placeholder
 * string bound to the cast's data and target.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.nametag.PlaceholderNametagString;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;

public class MechanicSetTag extends SkillMechanic implements ITargetedEntitySkill {

    /**
     * Null when no b or bone option is given, and the null bone is then passed to the nametag
     * handler unchanged.
     */
    private final PlaceholderString bone;
    private final PlaceholderString name;
    /**
     * Defaults to true when the v or visible option is missing.
     */
    private final boolean visible;


    public MechanicSetTag(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);
        this.bone = mlc.getPlaceholderString(new String[]{"b", "bone"}, null);
        this.name = mlc.getPlaceholderString(new String[]{"t", "tag"}, null);
        this.visible = mlc.getBoolean(new String[]{"v", "visible"}, true);

    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukkitTarget = BukkitAdapter.adapt(target);
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitTarget.getUniqueId());

        // Resolved before the model check, so this placeholder is evaluated even for targets that
        // have no model.
        String bone = this.bone == null ? null : this.bone.get(data, target);

        if(modeledEntity == null)
            return false;

        // The tag text is not resolved here but wrapped together with the cast's data and target,
        // which may also be null if no t or tag option was set.
        modeledEntity.getNametagHandler().setCustomName(bone, new PlaceholderNametagString(this.name, data, target));

        // With visible=false, visibility is left as it is rather than switched off.
        if(this.visible)
            modeledEntity.getNametagHandler().setCustomNameVisibility(bone, true);

        return true;
    }
}
