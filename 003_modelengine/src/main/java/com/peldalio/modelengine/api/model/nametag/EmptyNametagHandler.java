/*
 * Implements the nametag handler contract with no effect: every setter and updateTags do nothing,
 * lookups report no name and no visibility, and no tags exist.
 */
package com.peldalio.modelengine.api.model.nametag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmptyNametagHandler implements INametagHandler {

    @Override
    public void updateTags() {
    }

    @Override
    public void setNametags(List<NametagPart> nametags) {
    }

    @Override
    public void setCustomName(String tag, String name) {
    }

    @Override
    public void setCustomName(String tag, NametagString name) {
    }

    @Override
    public void setCustomNameVisibility(String tag, boolean flag) {
    }

    @Override
    public void setMountedMode(boolean flag) {
    }

    @Override
    public String getCustomName(String tag) {
        return null;
    }

    @Override
    public boolean isCustomNameVisible(String tag) {
        return false;
    }

    @Override
    public Set<String> getAllTags() {
        // Returns a new empty set on each call, so a caller may change it without touching any
        // shared state.
        return new HashSet<>();
    }
}
