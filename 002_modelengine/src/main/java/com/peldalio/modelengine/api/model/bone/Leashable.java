/*
 * Bone with a LeashPoint and its own leash id, recording through setHolder and getHolder the
 * entity id of whatever holds the leash.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;

public interface Leashable extends ModelBone {

    LeashPoint getLeashPoint();

    int getLeashId();

    void setHolder(int entityId);

    int getHolder();
}
