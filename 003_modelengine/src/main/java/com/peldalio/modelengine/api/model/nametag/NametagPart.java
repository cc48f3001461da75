/*
 * One displayable name tag with text or a NametagString source, a visibility flag with a mounted
 * variant, and a refresh call.
 */
package com.peldalio.modelengine.api.model.nametag;

public interface NametagPart {
    void setCustomName(String customName);

    void setCustomName(NametagString customName);

    void setCustomNameVisible(boolean visible, boolean mounted);

    void updateCustomName();

    String getCustomName();

    boolean isCustomNameVisible();
}
