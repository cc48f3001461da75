/*
 * Skill mechanic that shows or hides the custom nametag on one named bone of the target's modeled
 * entity, without changing the tag's text. The bone is resolved on each cast, and the flag is
 * fixed at construction.
 */
package com.peldalio.modelengine.mythicmobs.v4.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

public class MechanicSetTagVisible extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString bone;
    private final boolean visible;

    public MechanicSetTagVisible(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        this.bone = mlc.getPlaceholderString(new String[] {"b", "bone"}, null);
        // Defaults to false, so a line with no v option hides the tag.
        this.visible = mlc.getBoolean(new String[] {"v", "visible"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {

        ModeledEntity theTarget = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());
        String bone = this.bone == null ? null : this.bone.get(data, target);

        // Unlike the set-tag mechanic, a missing or empty bone fails the cast, so visibility is
        // only ever set on a named bone.
        if (theTarget == null || bone == null || bone.isEmpty()) {
            return false;
        }

        theTarget.getNametagHandler().setCustomNameVisibility(bone, visible);
        return true;
    }
}
