// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.mechanics;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;

/**
 * Holds a skill line whose mechanic name MythicMobs does not know itself, while the load event
 * asks other plug-ins to build it.
 */
public class CustomMechanic {

    private final MythicLineConfig config;

    public CustomMechanic(MythicLineConfig config) {
        this.config = config;
    }

    public String getConfigLine() {
        return config.getLine();
    }
}
