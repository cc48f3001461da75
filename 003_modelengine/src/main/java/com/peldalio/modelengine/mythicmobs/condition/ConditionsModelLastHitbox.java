/*
 * A MythicMobs entity condition that compares the modeled entity's last sub-hitbox name with a
 * configured hitbox id, after stripping a leading "ob_" or "b_" prefix from the stored name.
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

public class ConditionsModelLastHitbox extends SkillCondition implements IEntityCondition {

    private final PlaceholderString hitboxId;

    public ConditionsModelLastHitbox(CustomCondition condition, MythicLineConfig mlc) {
        super(condition.getConditionArgument());
        hitboxId = mlc.getPlaceholderString(new String[]{"h", "hitbox"}, null, new String[0]);
    }

    @Override
    public boolean check(AbstractEntity abstractEntity) {
        ModeledEntity model = ModelEngineAPI.getModeledEntity(abstractEntity.getUniqueId());
        // A missing model or a missing h or hitbox option fails the condition.
        if (model != null && hitboxId != null) {
            String id = hitboxId.get(abstractEntity);
            String last = model.getLastSubHitbox();
            // For example, "ob_wing" and "b_wing" both reduce to "wing", so an id of "wing"
            // matches either one.
            if (last.startsWith("ob_")) {
                last = last.substring(3);
            } else if (last.startsWith("b_")) {
                last = last.substring(2);
            }
            // The comparison is exact and case-sensitive; "Wing" does not match "wing".
            return id.equals(last);
        } else {
            return false;
        }
    }
}
