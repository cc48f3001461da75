/*
 * Steers an entity's head by yaw and pitch, with a flag for whether it is controlled.
 */
package com.peldalio.modelengine.api.nms;

public interface WrapperLookController {

    void setControlled(boolean controlled);

    void look(float yaw, float pitch);

    void setPitch(float pitch);

    void setYaw(float yaw);

    boolean isControlled();
}
