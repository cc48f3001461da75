/*
 * A MythicMobs entity condition that passes when the tested entity is itself a modeled entity
 * whose mount handler reports a driver.
 */
package com.peldalio.modelengine.mythicmobs.condition;

import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition;

public class ConditionsModelHasDriver extends SkillCondition implements IEntityCondition {

    public ConditionsModelHasDriver(CustomCondition condition, MythicLineConfig mlc) {
        super(condition.getConditionArgument());
    }

    @Override
    public boolean check(AbstractEntity abstractEntity) {
        // The model is looked up by the Bukkit entity's UUID; an entity without a model fails here
        // rather than reaching the mount handler.
        ModeledEntity model = ModelEngine.api.getModelManager().getModeledEntity(abstractEntity.getBukkitEntity().getUniqueId());
        if (model == null) {
            return false;
        }
        return model.getMountHandler().hasDriver();
    }
}
