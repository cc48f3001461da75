/*
 * Holds items of type T by string key in a concurrent map and hands them out as R through the
 * subclass's convert. An unregistered key falls back to the converted defaultItem, which stays
 * null until registerAndDefault or setDefaultItem sets it.
 */
package com.peldalio.modelengine.api.utils.registry;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public abstract class TRegistry<T, R> {

    protected final Map<String, T> registry = Maps.newConcurrentMap();
    protected T defaultItem;

    public void register(String key, T t) {
        this.registry.put(key, t);
    }

    public void registerAndDefault(String key, T t) {
        this.registry.put(key, t);
        this.defaultItem = t;
    }

    public R get(String key) {
        if (!this.registry.containsKey(key))
            return getDefault();

        return convert(this.registry.get(key));
    }

    public R getDefault() {
        return convert(this.defaultItem);
    }

    public Set<String> getKeys() {
        return this.registry.keySet();
    }

    protected abstract R convert(T t);

    public void setDefaultItem(T defaultItem) {
        this.defaultItem = defaultItem;
    }
}
