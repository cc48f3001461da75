// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.targeters.IEntitySelector): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.targeters;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.SkillTargeter;

import java.util.Collection;

public abstract class IEntitySelector extends SkillTargeter {

    public IEntitySelector(MythicLineConfig mlc) {
        super(mlc);
    }

    public abstract Collection<AbstractEntity> getEntities(SkillMetadata data);
}
