// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.SkillCaster): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;

/**
 * The entity that casts a skill.
 */
public class SkillCaster {

    private final AbstractEntity entity;

    public SkillCaster(AbstractEntity entity) {
        this.entity = entity;
    }

    public AbstractEntity getEntity() {
        return entity;
    }
}
