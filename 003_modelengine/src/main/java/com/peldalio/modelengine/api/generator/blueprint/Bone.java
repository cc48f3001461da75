/*
 * Bone blueprint with local offset and rotation per axis, boolean options by key, and child bones
 * by id.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import java.util.Map;

public interface Bone {

    double getLocalOffsetX();
    double getLocalOffsetY();
    double getLocalOffsetZ();

    double getLocalRotationX();
    double getLocalRotationY();
    double getLocalRotationZ();

    boolean getOption(String key);

    Map<String, ? extends Bone> getChildren();
    Bone getBone(String id);
}
