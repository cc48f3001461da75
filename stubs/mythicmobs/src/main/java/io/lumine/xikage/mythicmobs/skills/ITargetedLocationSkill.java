// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.ITargetedLocationSkill): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

import io.lumine.xikage.mythicmobs.adapters.AbstractLocation;

public interface ITargetedLocationSkill {
    boolean castAtLocation(SkillMetadata data, AbstractLocation target);
}
