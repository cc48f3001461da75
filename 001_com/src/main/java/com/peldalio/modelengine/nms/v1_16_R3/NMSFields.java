/*
 * Names fields for FieldUtils lookups, one constant per field, each holding the field name as a
 * string that both toString and getField return.
 */
package com.peldalio.modelengine.nms.v1_16_R3;

import com.peldalio.modelengine.api.utils.FieldUtils;

public enum NMSFields implements FieldUtils.FieldEnums {

    ENTITY_ENTITY_COUNTER("entityCount"),
    ENTITY_dimensions("size"),
    ENTITY_eyeHeight("headHeight"),

    ENTITY_bb("boundingBox"),
    LIVING_ENTITY_noJumpDelay("jumpTicks"),
    MOB_moveControl("moveController"),
    MOB_lookControl("lookController"),
    /**
     * Short names such as this one, B and h are stored exactly as written; matching depends on the
     * string, not the constant name.
     */
    MOB_bodyRotationControl("c"),
    MOB_navigation("navigation"),
    MOB_goalSelector("goalSelector"),
    SERVERGAMEPACKETLISTENERIMPL_clientIsFloating("B"),
    MOVECONTROL_operation("h"),

    TRACKEDENTITY_EntityTrackerEntry("trackerEntry"),
    TRACKEDENTITY_range("trackingDistance");

    private final String field;

    @Override
    public String toString() {
        return field;
    }

    NMSFields(String field) {

        this.field = field;
    }

    public String getField() {
        return this.field;
    }
}
