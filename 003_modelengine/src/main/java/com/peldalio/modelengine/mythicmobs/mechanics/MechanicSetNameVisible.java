/*
 * A MythicMobs skill mechanic that shows or hides the name of a target entity that has a
 * ModelEngine model. One flag is read when the skill line is parsed, and every cast applies it to
 * both the Bukkit entity and the model nametag.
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

import org.bukkit.entity.Entity;

public class MechanicSetNameVisible extends SkillMechanic implements ITargetedEntitySkill {
    private final boolean name;

    public MechanicSetNameVisible(CustomMechanic mechanic, MythicLineConfig mlc) {
        super(mechanic.getConfigLine(), mlc);
        setAsyncSafe(false);

        // Accepts "v" or "visible" and defaults to false, so a line with neither option hides the
        // name.
        name = mlc.getBoolean(new String[]{"v", "visible"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        Entity bukken = BukkitAdapter.adapt(target);

        ModeledEntity ent = ModelEngineAPI.api.getModelManager().getModeledEntity(bukken.getUniqueId());
        
        // Entities without a model are skipped and the cast returns false.
        if(ent == null) 
            return false;
        
        // Both flags are set together so the Bukkit name and the model nametag stay in step.
        bukken.setCustomNameVisible(name);
        ent.setNametagVisible(name);

        return true;
    }
}
