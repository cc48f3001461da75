/*
 * Item builder contract: force a data value, or add an override node and get an int back.
 */
package com.peldalio.modelengine.api.generator.itembuilder;

public interface BaseItem {
    void forceSetData(int data);
    int addOverride(String node);
}
