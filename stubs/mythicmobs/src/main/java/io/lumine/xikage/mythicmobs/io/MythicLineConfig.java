// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.io.MythicLineConfig): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.io;

import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderDouble;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One skill line, {@code name{key=value;key=value}}: the name before the braces and the options
 * inside, split at the semicolons that are not inside quotes or nested braces. Option keys are
 * matched without regard to case; a value in double quotes keeps its semicolons and braces.
 */
public class MythicLineConfig {

    private final String line;
    private final String key;
    private final Map<String, String> options = new LinkedHashMap<>();

    public MythicLineConfig(String line) {
        this.line = line.trim();
        int open = this.line.indexOf('{');
        if (open < 0) {
            key = this.line;
            return;
        }
        key = this.line.substring(0, open).trim();
        int close = this.line.lastIndexOf('}');
        if (close < open)
            throw new IllegalArgumentException("Unclosed '{' in skill line: " + line);
        for (String option : splitTopLevel(this.line.substring(open + 1, close), ';')) {
            int eq = option.indexOf('=');
            if (option.isBlank())
                continue;
            if (eq < 0)
                throw new IllegalArgumentException("Option without '=' in skill line: " + option);
            options.put(option.substring(0, eq).trim().toLowerCase(Locale.ROOT), unquote(option.substring(eq + 1).trim()));
        }
    }

    /**
     * Splits at each separator outside double quotes and nested braces.
     */
    public static List<String> splitTopLevel(String s, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && c == '{')
                depth++;
            else if (!quoted && c == '}')
                depth--;
            if (c == separator && depth == 0 && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else
                current.append(c);
        }
        if (quoted || depth != 0)
            throw new IllegalArgumentException("Unbalanced quotes or braces: " + s);
        parts.add(current.toString());
        return parts;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
            return value.substring(1, value.length() - 1);
        return value;
    }

    public String getLine() {
        return line;
    }

    /**
     * The name before the braces, as written (a namespace such as {@code meg:} included).
     */
    public String getKey() {
        return key;
    }

    /**
     * The value of the first of the keys the line sets, or the default.
     */
    public String getString(String[] keys, String def) {
        for (String k : keys) {
            String value = options.get(k.toLowerCase(Locale.ROOT));
            if (value != null)
                return value;
        }
        return def;
    }

    public boolean getBoolean(String[] keys, boolean def) {
        String value = getString(keys, null);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public int getInteger(String[] keys, int def) {
        String value = getString(keys, null);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    public double getDouble(String[] keys, double def) {
        String value = getString(keys, null);
        return value == null ? def : Double.parseDouble(value.trim());
    }

    /**
     * The callers pass no {@code args}; the stand-in gives them no meaning.
     */
    public PlaceholderString getPlaceholderString(String[] keys, String def, String... args) {
        String value = getString(keys, def);
        return value == null ? null : PlaceholderString.of(value);
    }

    public PlaceholderDouble getPlaceholderDouble(String[] keys, double def) {
        String value = getString(keys, null);
        return PlaceholderDouble.of(value == null ? Double.toString(def) : value);
    }

    public PlaceholderDouble getPlaceholderDouble(String key, double def) {
        return getPlaceholderDouble(new String[]{key}, def);
    }

    @Override
    public String toString() {
        return line;
    }
}
