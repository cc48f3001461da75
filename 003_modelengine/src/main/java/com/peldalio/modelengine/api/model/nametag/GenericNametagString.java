/*
 * Wraps one string as a NametagString; get returns exactly the value given to the constructor,
 * null included.
 */
package com.peldalio.modelengine.api.model.nametag;

public class GenericNametagString implements NametagString {

    private final String string;

    public GenericNametagString(String string) {
        this.string = string;
    }

    @Override
    public String get() {
        return string;
    }
}
