/*
 * Mythic entity condition checked on the modeled entity itself, looked up directly rather than
 * through a mount pair, which passes when its mount manager reports it is controlled.
 */
package com.peldalio.modelengine.mythic.conditions;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.conditions.IEntityCondition;

public class ConditionModelHasDriver implements IEntityCondition {

    @Override
    public boolean check(AbstractEntity entity) {
        ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
        return model != null && model.getMountManager().isControlled();
    }
}
