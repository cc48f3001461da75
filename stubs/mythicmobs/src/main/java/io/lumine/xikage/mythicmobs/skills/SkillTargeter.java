// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.SkillTargeter): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;

/**
 * Base of a targeter built from one {@code @name{…}} line: entity or location selectors.
 */
public abstract class SkillTargeter {

    protected final MythicLineConfig config;

    public SkillTargeter(MythicLineConfig mlc) {
        this.config = mlc;
    }
}
