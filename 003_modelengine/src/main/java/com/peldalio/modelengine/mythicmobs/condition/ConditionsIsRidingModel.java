/*
 * A MythicMobs entity condition that passes when the tested entity sits as a passenger on a
 * modeled entity, optionally limited to named seats read from the skill line and resolved for each
 * check.
 */
package com.peldalio.modelengine.mythicmobs.condition;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

public class ConditionsIsRidingModel extends SkillCondition implements IEntityCondition {

    private final PlaceholderString seat;

    public ConditionsIsRidingModel(CustomCondition condition, MythicLineConfig mlc) {
        super(condition.getConditionArgument());
        // Reads the p or pbone option as a placeholder string; when the option is absent the
        // default is null, and check then accepts any seat.
        seat = mlc.getPlaceholderString(new String[]{"p", "pbone"}, null, new String[0]);
    }

    @Override
    public boolean check(AbstractEntity abstractEntity) {
        ModeledEntity model = ModelEngineAPI.api.getMountManager().getPassengerModel(abstractEntity.getBukkitEntity());
        if (model == null) {
            return false;
        }
        String seatNames = seat == null ? null : seat.get(abstractEntity);
        if (seatNames != null) {
            // A value such as "front,back" is split on commas and each seat is tried in order; the
            // first seat holding this entity passes the condition, and if none does it fails.
            String[] seats = seatNames.split(",");
            for (String seat : seats) {
                if (model.getMountHandler().hasPassenger(seat, abstractEntity.getBukkitEntity())) {
                    return true;
                }
            }
            return false;
        } else {
            return model.getMountHandler().hasPassenger(abstractEntity.getBukkitEntity());
        }
    }
}
