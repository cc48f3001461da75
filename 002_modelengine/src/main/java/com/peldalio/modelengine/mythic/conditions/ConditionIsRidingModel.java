/*
 * Mythic entity condition that passes when the entity has a mount pair and its Bukkit entity is a
 * key in that model's passenger map; with no mount pair it is false.
 */
package com.peldalio.modelengine.mythic.conditions;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.conditions.IEntityCondition;

public class ConditionIsRidingModel implements IEntityCondition {

    @Override
    public boolean check(AbstractEntity entity) {
        ModeledEntity model = ModelEngineAPI.getMountPair(entity.getUniqueId());
        return model != null && model.getMountManager().getPassengers().containsKey(entity.getBukkitEntity());
    }
}
