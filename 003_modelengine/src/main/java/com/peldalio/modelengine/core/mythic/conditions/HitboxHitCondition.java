/*
 * A MythicMobs skill condition, registered as hitboxhit, that passes when the skill's
 * "hitboxes-hit" metadata collection contains the configured hitbox name.
 */
package com.peldalio.modelengine.core.mythic.conditions;

import com.peldalio.modelengine.core.mythic.utils.MythicCondition;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.conditions.ISkillMetaCondition;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;

import java.util.Collection;
import java.util.Optional;

@MythicCondition(name = "hitboxhit")
public class HitboxHitCondition implements ISkillMetaCondition {

    private PlaceholderString hitbox;

    public HitboxHitCondition(MythicLineConfig mlc) {
        // The name is kept unresolved so placeholders are evaluated per skill run in check.
        hitbox = mlc.getPlaceholderString(new String[]{"hitbox", "hb", "h", "ob"}, null);
    }

    @Override
    public boolean check(SkillMetadata skillMetadata) {
        final Optional<Object> maybeData = skillMetadata.getMetadata("hitboxes-hit");
        // Without this metadata the condition fails rather than throwing.
        if (maybeData.isEmpty())
            return false;

        final Collection<String> data = (Collection<String>) maybeData.get();
        // The hitbox name must match a stored entry exactly.
        return data.contains(hitbox.get(skillMetadata));
    }
}
