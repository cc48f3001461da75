/*
 * Three modes looked up by exact constant name, falling back to C whenever valueOf rejects the
 * string.
 */
package com.peldalio.modelengine.api.model;

public enum AnimationMode {
    A,
    B,
    C;

    public static AnimationMode get(String value) {
        try {
            return valueOf(value);
        } catch(IllegalArgumentException ignored) {}
        return C;
    }
}
