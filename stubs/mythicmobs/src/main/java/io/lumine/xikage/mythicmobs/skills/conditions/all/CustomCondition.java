// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.conditions.all;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;

/**
 * Holds a condition line whose name MythicMobs does not know itself, while the load event asks
 * other plug-ins to build it.
 */
public class CustomCondition {

    private final MythicLineConfig config;

    public CustomCondition(MythicLineConfig config) {
        this.config = config;
    }

    public String getConditionArgument() {
        return config.getLine();
    }
}
