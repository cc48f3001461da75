/*
 * Reflection helper for fields that the server keeps private.
 */
package com.peldalio.modelengine.api.util;

import java.lang.reflect.Field;

public class FieldUtils {

    /**
     * The field declared by that class under that name, made accessible. A missing field is a
     * programming error and is thrown unchecked.
     */
    public static Field getField(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
