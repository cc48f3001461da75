/*
 * Moves an entity by position, jump and velocity, and can reset its fall distance while a
 * controlled flag is set.
 */
package com.peldalio.modelengine.api.nms;

import org.bukkit.util.Vector;

public interface WrapperMoveController {

    /**
     * Fields in an interface are implicitly public static final, so origY is one constant shared
     * by every implementation.
     */
    double origY = -0.000001;

    void setControlled(boolean controlled);

    void move(double x, double y, double z);

    void jump();

    void setVelocity(double x, double y, double z);

    void addVelocity(double x, double y, double z);

    void nullifyFallDistance();

    Vector getVelocity();

    boolean isControlled();
}
