/*
 * Describes one bone: its offset and rotation relative to its parent, boolean options, and named
 * child bones that form a tree searched by getBone. The getters convert the stored values,
 * negating the Z offset and the X and Y rotations and turning degrees into radians.
 */
package com.peldalio.modelengine.generator.component.blueprint.element;

import com.google.gson.annotations.SerializedName;
import com.peldalio.modelengine.api.generator.blueprint.Bone;

import java.util.Map;
import java.util.TreeMap;

public class BlueprintBone implements Bone {

    @SerializedName("local_offset")
    private double[] localOffset = new double[3];
    @SerializedName("local_rotation")
    private double[] localRotation = new double[3];
    private Map<String, Boolean> options = new TreeMap<>();
    private Map<String, BlueprintBone> child = new TreeMap<>();

    @Override
    public double getLocalOffsetX() {
        return localOffset[0];
    }

    @Override
    public double getLocalOffsetY() {
        return localOffset[1];
    }

    @Override
    public double getLocalOffsetZ() {
        return -localOffset[2];
    }

    /**
     * A stored X rotation of 90 degrees returns -π/2, while the Z rotation keeps its sign.
     */
    @Override
    public double getLocalRotationX() {
        return -Math.toRadians(localRotation[0]);
    }

    @Override
    public double getLocalRotationY() {
        return -Math.toRadians(localRotation[1]);
    }

    @Override
    public double getLocalRotationZ() {
        return Math.toRadians(localRotation[2]);
    }

    @Override
    public boolean getOption(String option) {
        return options.getOrDefault(option, false);
    }

    @Override
    public Map<String, BlueprintBone> getChildren() {
        return child;
    }

    /**
     * Depth-first: direct children first, then each child's subtree in sorted key order, since the
     * TreeMap iterates by key; null if no bone in the subtree matches.
     */
    @Override
    public Bone getBone(String key) {
        if (child.containsKey(key))
            return child.get(key);

        for (String s : child.keySet()) {
            Bone bone = child.get(s).getBone(key);
            if (bone != null)
                return bone;
        }
        return null;
    }
}
