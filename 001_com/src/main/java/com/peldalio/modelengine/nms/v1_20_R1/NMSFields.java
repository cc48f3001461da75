/*
 * Ties each constant to a short field-name string, which both getField and toString return, so the
 * constants can be passed wherever a FieldUtils.FieldEnums is expected, grouped by the type they
 * belong to.
 */
package com.peldalio.modelengine.nms.v1_20_R1;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {
    // Entity
    ENTITY_ENTITY_COUNTER("d"),
    ENTITY_dimensions("bh"),
    ENTITY_eyeHeight("bi"),
    ENTITY_bb("aI"),

    // Living Entity
    LIVING_ENTITY_noJumpDelay("cb"),

    // Mob
    MOB_moveControl("bL"),
    MOB_lookControl("bK"),
    MOB_bodyRotationControl("bT"),
    MOB_navigation("bN"),
    MOB_goalSelector("bO"),

    // ServerGamePacketListenerImpl
    SERVERGAMEPACKETLISTENERIMPL_connection("h"),
    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("G"),

    // MoveControl
    MOVECONTROL_operation("k"),

    // ChunkMap.TrackedEntity
    TRACKEDENTITY_serverEntity("b"),
    TRACKEDENTITY_range("d")
    ;

    /**
     * Returns the stored string instead of the constant name, so string concatenation or
     * formatting yields the field name itself.
     */
    @Override
    public String toString() { return field; }

    private final String field;
    NMSFields(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

}
