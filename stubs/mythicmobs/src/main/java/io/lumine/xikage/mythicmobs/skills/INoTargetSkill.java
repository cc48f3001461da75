// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.INoTargetSkill): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

public interface INoTargetSkill {
    boolean cast(SkillMetadata data);
}
