/*
 * Each constant pairs a symbolic name with a short string, and both toString and getField return
 * that same string, so any constant can be passed wherever a FieldUtils.FieldEnums is expected.
 */
package com.peldalio.modelengine.nms.v1_17_R1;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {

    ENTITY_ENTITY_COUNTER("b"),

    ENTITY_dimensions("aW"),

    ENTITY_eyeHeight("aX"),

    ENTITY_bb("aA"),

    LIVING_ENTITY_noJumpDelay("cb"),

    MOB_moveControl("bM"),

    MOB_lookControl("bL"),

    MOB_bodyRotationControl("bU"),

    MOB_navigation("bO"),

    MOB_goalSelector("bP"),

    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("B"),

    MOVECONTROL_operation("k"),

    TRACKEDENTITY_serverEntity("b"),

    TRACKEDENTITY_range("d"),
    ;

    /**
     * Set once by the constructor and never changed afterwards.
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
