/*
 * Maps each constant to a fixed field-name string that FieldUtils.FieldEnums callers read through
 * getField, so code elsewhere refers to fields by constant rather than by raw string.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1;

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
    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("E"),
    MOVECONTROL_operation("k"),
    TRACKEDENTITY_serverEntity("b"),
    TRACKEDENTITY_range("d");

    private final String field;

    /**
     * Returns the same string as getField, so printing a constant yields its field name, not its
     * constant name.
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
