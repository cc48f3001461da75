/*
 * A MythicMobs entity condition that passes when the tested entity's own model carries passengers,
 * either in any seat or in one of a configured list of seats. It looks at who sits on the tested
 * entity, not where the tested entity sits.
 */
package com.peldalio.modelengine.mythicmobs.condition;

import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

public class ConditionsModelHasPassenger extends SkillCondition implements IEntityCondition {

    private final PlaceholderString seat;

    public ConditionsModelHasPassenger(CustomCondition condition, MythicLineConfig mlc) {
        super(condition.getConditionArgument());
        // Reads the p or pbone option; when it is absent the field is null and any passenger
        // counts.
        seat = mlc.getPlaceholderString(new String[]{"p", "pbone"}, null, new String[0]);
    }

    @Override
    public boolean check(AbstractEntity abstractEntity) {
        ModeledEntity model = ModelEngine.api.getModelManager().getModeledEntity(abstractEntity.getBukkitEntity().getUniqueId());
        if (model == null) {
            return false;
        }
        String seatNames = seat == null ? null : seat.get(abstractEntity);
        if (seatNames != null) {
            String[] seats = seatNames.split(",");
            // For a value such as "front,back", the condition passes as soon as either seat has
            // passengers and fails if neither does.
            for (String seat : seats) {
                if (model.getMountHandler().hasPassengers(seat)) {
                    return true;
                }
            }
            return false;
        } else {
            return model.getMountHandler().hasPassengers();
        }
    }
}
