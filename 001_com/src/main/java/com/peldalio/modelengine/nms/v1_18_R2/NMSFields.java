/*
 * Maps symbolic constants for entity, mob, packet-listener, move-control and tracked-entity
 * members to field name strings, exposed through the FieldUtils.FieldEnums contract.
 */
package com.peldalio.modelengine.nms.v1_18_R2;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {
    ENTITY_ENTITY_COUNTER("c"),
    ENTITY_dimensions("aZ"),
    ENTITY_eyeHeight("ba"),
    ENTITY_bb("aC"),
    LIVING_ENTITY_noJumpDelay("cc"),
    MOB_moveControl("bN"),
    MOB_lookControl("bM"),
    MOB_bodyRotationControl("bV"),
    MOB_navigation("bP"),
    MOB_goalSelector("bQ"),
    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("B"),
    MOVECONTROL_operation("k"),
    TRACKEDENTITY_serverEntity("b"),
    TRACKEDENTITY_range("d");

    /**
     * Set once by the constructor; getField and toString both return it unchanged, so either
     * yields the same name.
     */
    private final String field;

    @Override
    public String toString() {
        return field;
    }

    NMSFields(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }
}
