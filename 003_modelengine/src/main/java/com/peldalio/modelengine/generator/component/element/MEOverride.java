/*
 * One entry of the item model's overrides list: the item shows the model at modelPath when its
 * custom_model_data equals data. Written by Gson as {"predicate": {"custom_model_data": n}, "model": path}.
 */
package com.peldalio.modelengine.generator.component.element;

import java.util.LinkedHashMap;
import java.util.Map;

public class MEOverride {

    private final Map<String, Integer> predicate = new LinkedHashMap<>();
    private final String model;

    public MEOverride(int data, String model) {
        predicate.put("custom_model_data", data);
        this.model = model;
    }
}
