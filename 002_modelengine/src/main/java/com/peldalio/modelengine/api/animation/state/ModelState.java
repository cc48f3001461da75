/*
 * The five states double as config properties. Each one's path sits under the default-names
 * section followed by its constant name, and its default value is that name in lowercase. get
 * parses state names case-insensitively.
 */
package com.peldalio.modelengine.api.animation.state;

import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.api.utils.config.Property;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum ModelState implements Property {
    IDLE, WALK, JUMP, SPAWN, DEATH;

    private final String path = ConfigProperty.DEFAULT_NAMES.getPath() + "." + name();
    private final Object def = name().toLowerCase(Locale.ENGLISH);

    @Nullable
    public static ModelState get(String value) {

        // Unknown names return null instead of throwing, and Locale.ENGLISH keeps the case mapping
        // stable whatever the system locale.
        try {
            return ModelState.valueOf(value.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public String getPath() {

        return path;
    }

    @Override
    public Object getDef() {

        return def;
    }
}
