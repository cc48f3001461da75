/*
 * Told by a hitbox when it is hurt or clicked.
 */
package com.peldalio.modelengine.api.model.armorstand;

public interface IHitboxActionListener {

    void onHurt();

    void onInteract();
}
