/*
 * Maps each named constant to a short field-name string that getField and toString both return, so
 * code taking a FieldUtils.FieldEnums can pick a field by constant.
 */
package com.peldalio.modelengine.nms.v1_19_R2;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {
    ENTITY_ENTITY_COUNTER("c"),
    ENTITY_dimensions("aZ"),
    ENTITY_eyeHeight("ba"),
    ENTITY_bb("aC"),
    LIVING_ENTITY_noJumpDelay("cc"),
    MOB_moveControl("bP"),
    MOB_lookControl("bO"),
    MOB_bodyRotationControl("bX"),
    MOB_navigation("bR"),
    MOB_goalSelector("bS"),
    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("G"),
    MOVECONTROL_operation("k"),
    TRACKEDENTITY_serverEntity("b"),
    TRACKEDENTITY_range("d");

    private final String field;

    /**
     * Returning the bare field name means string concatenation or formatting of a constant yields
     * that name, not the constant's identifier.
     */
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
