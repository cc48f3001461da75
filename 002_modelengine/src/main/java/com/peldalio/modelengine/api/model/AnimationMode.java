/*
 * Two-valued mode enum whose get looks up a constant by exact name through valueOf and returns B
 * for any name that matches no constant.
 */
package com.peldalio.modelengine.api.model;

public enum AnimationMode {

    A,
    B;
    public static AnimationMode get(String name) {
        try {
            return AnimationMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return AnimationMode.B;
        }
    }
}
