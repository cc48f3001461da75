/*
 * Contract for a model's name tags, addressed by bone id: set text or visibility per bone, switch
 * every tag for mounting, and refresh them with updateTags.
 */
package com.peldalio.modelengine.api.model.nametag;

import java.util.List;
import java.util.Set;

public interface INametagHandler {
    void updateTags();

    void setNametags(List<NametagPart> parts);

    void setCustomName(String bone, String name);

    void setCustomName(String bone, NametagString customName);

    void setCustomNameVisibility(String bone, boolean visible);

    void setMountedMode(boolean mounted);

    String getCustomName(String bone);

    boolean isCustomNameVisible(String bone);

    Set<String> getAllTags();
}
