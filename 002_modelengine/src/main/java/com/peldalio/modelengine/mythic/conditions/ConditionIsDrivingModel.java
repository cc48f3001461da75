/*
 * Mythic entity condition that passes only when the entity has a mount pair and its Bukkit entity
 * is that model's driver, compared by reference; with no pair it is false.
 */
package com.peldalio.modelengine.mythic.conditions;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.conditions.IEntityCondition;

public class ConditionIsDrivingModel implements IEntityCondition {

    @Override
    public boolean check(AbstractEntity entity) {
        ModeledEntity model = ModelEngineAPI.getMountPair(entity.getUniqueId());
        return model != null && model.getMountManager().getDriver() == entity.getBukkitEntity();
    }
}
