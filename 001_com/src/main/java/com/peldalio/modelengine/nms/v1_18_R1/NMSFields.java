/*
 * Gives each constant a fixed field-name string, exposed through FieldUtils.FieldEnums; getField
 * and toString return the same value.
 */
package com.peldalio.modelengine.nms.v1_18_R1;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {
    /**
     * Strings repeat across constants, as with TRACKEDENTITY_serverEntity, so a string alone does
     * not identify its constant.
     */
    ENTITY_ENTITY_COUNTER("b"),
    ENTITY_dimensions("aY"),
    ENTITY_eyeHeight("aZ"),
    ENTITY_bb("aC"),
    LIVING_ENTITY_noJumpDelay("cc"),
    MOB_moveControl("bO"),
    MOB_lookControl("bN"),
    MOB_bodyRotationControl("bW"),
    MOB_navigation("bQ"),
    MOB_goalSelector("bR"),
    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("B"),
    MOVECONTROL_operation("k"),
    TRACKEDENTITY_serverEntity("b"),
    TRACKEDENTITY_range("d");

    private final String field;

    NMSFields(String s) {
        field = s;
    }

    @Override
    public String toString() {
        return field;
    }

    @Override
    public String getField() {
        return field;
    }
}
