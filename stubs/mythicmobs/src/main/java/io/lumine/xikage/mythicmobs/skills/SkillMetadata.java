// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.SkillMetadata): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

/**
 * What one cast of a skill line knows: its caster.
 */
public class SkillMetadata {

    private final SkillCaster caster;

    public SkillMetadata(SkillCaster caster) {
        this.caster = caster;
    }

    public SkillCaster getCaster() {
        return caster;
    }
}
