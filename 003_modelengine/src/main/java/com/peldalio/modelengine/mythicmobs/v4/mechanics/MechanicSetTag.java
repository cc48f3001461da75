/*
 * Skill mechanic that puts a custom nametag on a bone of the target's modeled entity and, by
 * default, makes it visible. Bone, tag text and the visible flag are read from the config line at
 * construction, and the bone is resolved on each cast.
 */
package com.peldalio.modelengine.mythicmobs.v4.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.mythicmobs.v4.nametag.PlaceholderNametagString;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

public class MechanicSetTag extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString bone;
    private final PlaceholderString name;
    private final boolean visible;

    public MechanicSetTag(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        this.bone = mlc.getPlaceholderString(new String[] {"b", "bone"}, null);
        this.name = mlc.getPlaceholderString(new String[] {"t", "tag"}, null);
        // Defaults to true here, while the visibility-only mechanic defaults to false.
        this.visible = mlc.getBoolean(new String[] {"v", "visible"}, true);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {

        ModeledEntity theTarget = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());
        // Without a bone option this stays null and is passed to the nametag handler as null; only
        // a missing modeled entity fails the cast.
        String bone = this.bone == null ? null : this.bone.get(data, target);

        if (theTarget == null) {
            return false;
        }

        // The text goes in as the unresolved placeholder together with the cast's data and target,
        // not as a resolved string.
        theTarget.getNametagHandler().setCustomName(
                bone,
                new PlaceholderNametagString(name, data, target)
        );

        // When visible is false, visibility is left as it was rather than set to hidden.
        if (visible) {
            theTarget.getNametagHandler().setCustomNameVisibility(bone, true);
        }
        return true;
    }
}
