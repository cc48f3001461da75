// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.skills.placeholders.parsers;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An option value that may hold placeholders, resolved at each cast: {@code <caster.name>},
 * {@code <caster.uuid>}, {@code <target.name>}, {@code <target.uuid>}. A placeholder whose entity
 * is not known at that call stays as written.
 */
public class PlaceholderString {

    private static final Pattern PLACEHOLDER = Pattern.compile("<(caster|target)\\.(name|uuid)>");

    private final String raw;

    protected PlaceholderString(String raw) {
        this.raw = raw;
    }

    public static PlaceholderString of(String raw) {
        return new PlaceholderString(raw);
    }

    public String get(SkillMetadata data, AbstractEntity target) {
        return resolve(data == null ? null : data.getCaster().getEntity(), target);
    }

    public String get(SkillMetadata data) {
        return get(data, null);
    }

    public String get(AbstractEntity target) {
        return resolve(null, target);
    }

    private String resolve(AbstractEntity caster, AbstractEntity target) {
        Matcher m = PLACEHOLDER.matcher(raw);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            AbstractEntity about = m.group(1).equals("caster") ? caster : target;
            String value;
            if (about == null)
                value = m.group();
            else if (m.group(2).equals("uuid"))
                value = about.getUniqueId().toString();
            else
                value = about.getBukkitEntity().getName();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return raw;
    }
}
