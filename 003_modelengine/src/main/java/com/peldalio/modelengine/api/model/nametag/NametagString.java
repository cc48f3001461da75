/*
 * Source of a tag's text, read through get rather than held as a fixed string.
 */
package com.peldalio.modelengine.api.model.nametag;

public interface NametagString {
    String get();
}
