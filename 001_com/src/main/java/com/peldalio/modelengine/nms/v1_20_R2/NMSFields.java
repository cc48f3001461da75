/*
 * Each constant holds a raw field name string, handed to FieldUtils through the FieldEnums
 * interface; getField and toString both return that same stored string unchanged.
 */
package com.peldalio.modelengine.nms.v1_20_R2;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {
    /**
     * Strings need not be unique: this constant and TRACKEDENTITY_range both hold "d", so a string
     * alone does not identify a constant.
     */
    ENTITY_ENTITY_COUNTER("d"),
    ENTITY_dimensions("bh"),
    ENTITY_eyeHeight("bi"),
    ENTITY_bb("aI"),

    LIVING_ENTITY_noJumpDelay("ca"),

    MOB_moveControl("bL"),
    MOB_lookControl("bK"),
    MOB_bodyRotationControl("bU"),
    MOB_navigation("bN"),
    MOB_goalSelector("bO"),

    SERVERCOMMONPACKETLISTENERIMPL_connection_connection("c"),

    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("E"),
    MOVECONTROL_operation("k"),

    TRACKEDENTITY_serverEntity("b"),
    TRACKEDENTITY_range("d")
    ;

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
