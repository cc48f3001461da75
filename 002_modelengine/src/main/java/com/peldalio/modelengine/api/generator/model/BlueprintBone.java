/*
 * Holds one bone of a model blueprint, with its origins, rotation, uuid, child bones, and an
 * option map storing flags and strings.
 */
package com.peldalio.modelengine.api.generator.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class BlueprintBone {

    @Getter @Setter private String name;
    /**
     * Transient, so Java serialization skips this and itemOrigin.
     */
    @Getter @Setter private transient Vector globalOrigin;
    @Getter @Setter private transient Vector itemOrigin;
    @Getter @Setter private Vector localOrigin;
    @Getter @Setter private EulerAngle localRotation = EulerAngle.ZERO;
    @Getter @Setter private UUID uuid;
    /**
     * This class does not override equals, so the set compares bones by identity and keeps two
     * bones sharing a name.
     */
    @Getter private final Set<BlueprintBone> children = Sets.newConcurrentHashSet();
    @Getter private final Map<String, Object> options = Maps.newConcurrentMap();
    @Getter @Setter private boolean hasModel = false;

    /**
     * True for any stored value: after setOption("x", false), has("x") is true while check("x") is
     * false.
     */
    public boolean has(String option) {
        return this.options.containsKey(option);
    }

    public void setOption(String tag) {
        this.setOption(tag, true);
    }

    public void setOption(String tag, boolean flag) {
        this.options.put(tag, flag);
    }

    public boolean check(String option) {
        Object value = this.options.getOrDefault(option, false);
        if (value instanceof Boolean result) {
            return result;
        }
        return false;
    }

    public void setString(String option, String value) {
        // The Guava concurrent map rejects nulls, so a null option or value throws
        // NullPointerException.
        this.options.put(option, value);
    }

    /**
     * Returns null when the option is absent or holds a Boolean flag rather than a string.
     */
    public String getString(String option) {
        Object value = this.options.get(option);
        if (value instanceof String result) {
            return result;
        }
        return null;
    }
}
