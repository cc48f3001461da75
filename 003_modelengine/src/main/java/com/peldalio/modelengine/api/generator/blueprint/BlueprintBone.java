/*
 * One bone of a blueprint: its part id (the name left after the part readers strip their
 * prefixes), the item model data that shows it (-1 for none), its offset from the parent's pivot in
 * blocks and its rotation in degrees as the model file gives them, the options the part readers set
 * and its child bones by part id. The getters turn the stored values into the model's space:
 * the Z offset and the X and Y rotations change sign, and degrees become radians.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class BlueprintBone {

    @SerializedName("part_id")
    private String partId;
    @SerializedName("item_id")
    private int itemId = -1;
    @SerializedName("local_offset")
    private double[] localOffset = new double[3];
    @SerializedName("local_rotation")
    private double[] localRotation = new double[3];
    private Map<String, Boolean> options = new TreeMap<>();
    private Map<String, BlueprintBone> children = new LinkedHashMap<>();

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setLocalOffset(double x, double y, double z) {
        localOffset = new double[] { x, y, z };
    }

    public void setLocalRotation(double x, double y, double z) {
        localRotation = new double[] { x, y, z };
    }

    public void setOption(String option, boolean value) {
        options.put(option, value);
    }

    public void addChild(String partId, BlueprintBone bone) {
        children.put(partId, bone);
    }

    public String getPartId() {
        return partId;
    }

    public int getItemId() {
        return itemId;
    }

    public double getLocalOffsetX() {
        return localOffset[0];
    }

    public double getLocalOffsetY() {
        return localOffset[1];
    }

    public double getLocalOffsetZ() {
        return -localOffset[2];
    }

    public double getLocalRotationX() {
        return -Math.toRadians(localRotation[0]);
    }

    public double getLocalRotationY() {
        return -Math.toRadians(localRotation[1]);
    }

    public double getLocalRotationZ() {
        return Math.toRadians(localRotation[2]);
    }

    /**
     * An option never set reads as false.
     */
    public boolean getOption(String option) {
        return options.getOrDefault(option, false);
    }

    public Map<String, BlueprintBone> getChildren() {
        return children;
    }

    /**
     * Direct children first, then each child's subtree in order; null when nothing matches.
     */
    public BlueprintBone getBone(String partId) {
        if (children.containsKey(partId))
            return children.get(partId);
        for (BlueprintBone child : children.values()) {
            BlueprintBone bone = child.getBone(partId);
            if (bone != null)
                return bone;
        }
        return null;
    }
}
