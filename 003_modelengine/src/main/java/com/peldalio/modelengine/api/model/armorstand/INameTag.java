/*
 * Contract for setting a name label's text and whether it shows.
 */
package com.peldalio.modelengine.api.model.armorstand;

public interface INameTag {

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);
}
