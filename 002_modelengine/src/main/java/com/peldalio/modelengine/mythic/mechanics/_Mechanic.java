/*
 * Targeted Mythic skill with no effect: the constructor ignores its line config, and every cast at
 * an entity reports success without touching the target.
 */
package com.peldalio.modelengine.mythic.mechanics;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;

public class _Mechanic implements ITargetedEntitySkill {
    public _Mechanic(MythicLineConfig mlc) {

    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity ae) {
        return SkillResult.SUCCESS;
    }
}
