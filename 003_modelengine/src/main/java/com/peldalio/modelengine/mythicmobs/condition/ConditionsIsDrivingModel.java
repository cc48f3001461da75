/*
 * A MythicMobs entity condition that passes when the tested entity is driving a modeled entity,
 * judged only by whether the mount manager returns a vehicle model for its Bukkit entity.
 */
package com.peldalio.modelengine.mythicmobs.condition;

import com.peldalio.modelengine.api.ModelEngineAPI;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition;

public class ConditionsIsDrivingModel extends SkillCondition implements IEntityCondition {

    public ConditionsIsDrivingModel(CustomCondition condition, MythicLineConfig mlc) { super(condition.getConditionArgument()); }

    @Override
    public boolean check(AbstractEntity abstractEntity) {
        // Any non-null vehicle model counts; no model or seat filter is applied.
        return ModelEngineAPI.api.getMountManager().getVehicleModel(abstractEntity.getBukkitEntity()) != null;
    }
}
