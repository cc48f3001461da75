/*
 * Keeps nametag parts in a map keyed by part id and forwards name and visibility changes to the
 * part whose id matches the tag. Only setNametags fills the map, so setters and getters act on
 * nothing before it runs. Setters ignore unknown tags, and getters then return null or false.
 */
package com.peldalio.modelengine.api.model.nametag;

import com.peldalio.modelengine.api.model.PartEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NametagHandler implements INametagHandler {

    private final Map<String, NametagPart> nametags = new HashMap<>();

    @Override
    public void updateTags() {
        for (NametagPart show : nametags.values()) {
            show.updateCustomName();
        }
    }

    @Override
    public void setNametags(List<NametagPart> nametags) {
        for (NametagPart show : nametags) {
            // Each part passed in must also be a PartEntity, or the cast throws
            // ClassCastException.
            PartEntity part = (PartEntity) show;
            // A repeated id replaces the earlier part, and entries from earlier calls are never
            // cleared.
            this.nametags.put(part.getPartId(), show);
        }
    }

    @Override
    public void setCustomName(String tag, String name) {
        setCustomName(tag, new GenericNametagString(name));
    }

    @Override
    public void setCustomName(String tag, NametagString name) {
        if(nametags.containsKey(tag))
            nametags.get(tag).setCustomName(name);
    }

    @Override
    public void setCustomNameVisibility(String tag, boolean flag) {
        if(nametags.containsKey(tag))
            nametags.get(tag).setCustomNameVisible(flag, false);
    }

    @Override
    public void setMountedMode(boolean flag) {
        // Mounting hides every tag with the second flag set to true. Unmounting reapplies each
        // part's own stored visibility with that flag false.
        if(flag) {
            for(NametagPart part : nametags.values())
                part.setCustomNameVisible(false, true);
        } else {
            for(NametagPart part : nametags.values())
                part.setCustomNameVisible(part.isCustomNameVisible(), false);
        }
    }

    @Override
    public String getCustomName(String tag) {
        if(nametags.containsKey(tag))
            return nametags.get(tag).getCustomName();
        return null;
    }

    @Override
    public boolean isCustomNameVisible(String tag) {
        if(nametags.containsKey(tag))
            return nametags.get(tag).isCustomNameVisible();
        return false;
    }

    @Override
    public Set<String> getAllTags() {
        // Returns the map's live key view, not a copy.
        return nametags.keySet();
    }
}
