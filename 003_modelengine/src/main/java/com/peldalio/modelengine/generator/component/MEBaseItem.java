/*
 * Holds a generated-item model definition with one base texture and a list of overrides, each
 * keyed by a data value from a counter that forceSetData can reposition.
 */
package com.peldalio.modelengine.generator.component;

import com.peldalio.modelengine.api.generator.itembuilder.BaseItem;
import com.peldalio.modelengine.generator.component.element.MEOverride;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MEBaseItem implements BaseItem {

    private int data = 0;
    private final String parent = "item/generated";
    private final Map<String, String> textures = new ConcurrentHashMap<>();
    private final List<MEOverride> overrides = new ArrayList<>();

    public MEBaseItem() {
        textures.put("layer0", "item/leather_horse_armor");
    }

    @Override
    public void forceSetData(int data) {
        this.data = data;
    }

    @Override
    public int addOverride(String modelPath) {
        // Pre-increment: starting from 0, the first override gets data 1, and the returned value
        // matches the stored one.
        overrides.add(new MEOverride(++data, modelPath));
        return data;
    }

    public String getParent() {
        return parent;
    }
}
