/*
 * A MythicMobs skill mechanic that renames a target entity only if it has a ModelEngine model. The
 * optional "name" placeholder is read once, when the skill line is parsed. It is resolved again on
 * every cast, against that cast's skill data and target. The result is written both to the Bukkit
 * entity's custom name and to the model's nametag.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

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

import org.bukkit.entity.Entity;

public class MechanicSetName extends SkillMechanic implements ITargetedEntitySkill {
    private final PlaceholderString name;

    public MechanicSetName(CustomMechanic mechanic, MythicLineConfig mlc) {
        super(mechanic.getConfigLine(), mlc);
        // Marked not async-safe because each cast changes live Bukkit entity state.
        setAsyncSafe(false);

        // When the line has no "name" key this stays null, and every cast then passes null to both
        // setters.
        name = mlc.getPlaceholderString(new String[]{"name"}, null);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukken = BukkitAdapter.adapt(target);

        ModeledEntity ent = ModelEngineAPI.api.getModelManager().getModeledEntity(bukken.getUniqueId());
        // Resolved per cast, so placeholders reflect the current caster and target rather than the
        // values at parse time.
        String name = this.name == null ? null :
                this.name.get(data, target);

        // Targets without a modeled entity are left unchanged, and false reports that the cast did
        // nothing.
        if(ent == null) 
            return false;
        
        bukken.setCustomName(name);
        ent.setNametag(name);

        return true;
    }
}
