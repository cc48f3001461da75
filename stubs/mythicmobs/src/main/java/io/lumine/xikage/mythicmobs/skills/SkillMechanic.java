// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.SkillMechanic): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;

/**
 * Base of a mechanic built from one skill line. What it does on a cast comes from the interfaces
 * it implements: {@link ITargetedEntitySkill}, {@link ITargetedLocationSkill}, {@link INoTargetSkill}.
 */
public abstract class SkillMechanic {

    protected final String line;
    protected final MythicLineConfig config;
    private boolean asyncSafe = true;

    public SkillMechanic(String line, MythicLineConfig mlc) {
        this.line = line;
        this.config = mlc;
    }

    public void setAsyncSafe(boolean asyncSafe) {
        this.asyncSafe = asyncSafe;
    }
}
