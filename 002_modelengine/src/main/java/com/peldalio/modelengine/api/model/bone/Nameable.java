/*
 * Bone with a NametagPoint and a custom name that can be set as a String or as an untyped Object,
 * each with its own getter, plus a visibility flag.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;

public interface Nameable extends ModelBone {

    NametagPoint getNametagPoint();

    void setCustomName(Object name);

    void setCustomName(String name);

    Object getCustomNameObject();

    String getCustomName();

    void setCustomNameVisible(boolean flag);

    boolean isCustomNameVisible();
}
