// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderDouble): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.placeholders.parsers;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;

/**
 * A number option that may hold placeholders: resolved as a {@link PlaceholderString}, then read
 * as a double.
 */
public class PlaceholderDouble {

    private final PlaceholderString value;

    protected PlaceholderDouble(String raw) {
        this.value = PlaceholderString.of(raw);
    }

    public static PlaceholderDouble of(String raw) {
        return new PlaceholderDouble(raw);
    }

    public double get(SkillMetadata data, AbstractEntity target) {
        return Double.parseDouble(value.get(data, target).trim());
    }

    public double get(SkillMetadata data) {
        return get(data, null);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
