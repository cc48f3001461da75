/*
 * Implements a skill condition on whether an entity's modeled form has riders. The config gives an
 * optional model id, an optional comma-separated seat list and a mode. Without seats, any
 * passenger passes. Without a model id, every model on the entity is checked. In "OR" mode one
 * occupied seat is enough; otherwise every listed seat on each checked model must be occupied.
 */
package com.peldalio.modelengine.mythic.conditions;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.mount.MountManager;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.conditions.IEntityCondition;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

import java.util.Set;

import org.bukkit.entity.Entity;

public class ConditionModelHasPassenger implements IEntityCondition {

    private final PlaceholderString modelId;
    private final PlaceholderString pbone;
    /**
     * Compared case-sensitively with "OR", so any other value, including the default "AND" or a
     * lowercase "or", requires all seats to match.
     */
    private final String mode;

    public ConditionModelHasPassenger(MythicLineConfig mlc) {
        this.modelId = mlc.getPlaceholderString(new String[] { "m", "mid", "model", "modelid" }, null);
        this.pbone = mlc.getPlaceholderString(new String[] { "p", "pbone", "seat" }, null);
        this.mode = mlc.getString(new String[] { "mode" }, "AND");
    }

    @Override
    public boolean check(AbstractEntity abstractEntity) {
        // Entities without a modeled entity never pass.
        ModeledEntity model = ModelEngineAPI.getModeledEntity(abstractEntity.getUniqueId());
        if (model == null)
            return false;

        MountManager handler = model.getMountManager();
        if (pbone == null)
            return handler.hasPassengers();

        // The list is split on commas with no trimming, so "front, back" looks up the seats
        // "front" and " back".
        String[] seats = pbone.get(abstractEntity).split(",");
        String modelId = MythicUtils.getOrNull(this.modelId, abstractEntity);
        if (modelId == null) {
            // if on OR and at least 1 happens, return true. If no happen, return false
            if ("OR".equals(mode)) {
                for (String id : model.getModels().keySet()) {
                    for (String seat : seats) {
                        Set<Entity> riders = handler.getPassengersOnSeat(id, seat);
                        if (!riders.isEmpty())
                            return true;
                    }
                }
                return false;
            }

            // Checks each model against each seat, so two models and two seats means four lookups,
            // and any single empty seat fails the check.
            for (String id : model.getModels().keySet()) {
                for (String seat : seats) {
                    Set<Entity> riders = handler.getPassengersOnSeat(id, seat);
                    if (riders.isEmpty())
                        return false;
                }
            }
        } else {
            // if on OR and at least 1 happens, return true. If no happen, return false
            if ("OR".equals(mode)) {
                for (String seat : seats) {
                    Set<Entity> riders = handler.getPassengersOnSeat(modelId, seat);
                    if (!riders.isEmpty())
                        return true;
                }
                return false;
            }

            for (String seat : seats) {
                Set<Entity> riders = handler.getPassengersOnSeat(modelId, seat);
                if (riders.isEmpty())
                    return false;
            }
        }

        // last value returns true. All false checks return false so if it gets here, had to be true
        return true;
    }
}
