// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.SkillCondition): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

/**
 * Base of a condition built from one skill line; what it checks comes from the interface it
 * implements, such as {@link io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition}.
 */
public abstract class SkillCondition {

    protected final String line;

    public SkillCondition(String line) {
        this.line = line;
    }
}
