// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.conditions;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;

public interface IEntityCondition {
    boolean check(AbstractEntity entity);
}
