// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.targeters.ILocationSelector): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.targeters;

import io.lumine.xikage.mythicmobs.adapters.AbstractLocation;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.SkillTargeter;

import java.util.Collection;

public abstract class ILocationSelector extends SkillTargeter {

    public ILocationSelector(MythicLineConfig mlc) {
        super(mlc);
    }

    public abstract Collection<AbstractLocation> getLocations(SkillMetadata data);
}
