// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;

public interface ITargetedEntitySkill {
    boolean castAtEntity(SkillMetadata data, AbstractEntity target);
}
