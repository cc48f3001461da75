/*
 * Stores one bone's rotation and position keyframes as time-sorted maps, each entry wrapping three
 * string components in a ModelEngineKeyframe. The float add methods convert values with
 * String.valueOf and reuse the string ones. Each map is created on its first add, so a channel
 * never touched stays null. normalize rewrites both maps from seconds to tick keys.
 */
package com.peldalio.modelengine.generator.component.animation;

import com.peldalio.modelengine.generator.component.export.ModelEngineKeyframe;

import java.util.Map;
import java.util.TreeMap;

public class AnimationBone {
    private Map<Float, ModelEngineKeyframe> rotation = null;
    private Map<Float, ModelEngineKeyframe> position = null;

    public void addPosition(float time, float xVal, float yVal, float zVal, boolean isBedrock) {
        addPosition(time, String.valueOf(xVal), String.valueOf(yVal), String.valueOf(zVal), isBedrock);
    }

    public void addPosition(float time, String xVal, String yVal, String zVal, boolean isBedrock) {
        if(position == null) position = new TreeMap<>();
        // A second keyframe at the same time replaces the first.
        position.put(time, new ModelEngineKeyframe(new String[] {xVal, yVal, zVal}, isBedrock));
    }

    public void addRotation(float time, float xVal, float yVal, float zVal, boolean isBedrock) {
        addRotation(time, String.valueOf(xVal), String.valueOf(yVal), String.valueOf(zVal), isBedrock);
    }

    public void addRotation(float time, String xVal, String yVal, String zVal, boolean isBedrock) {
        if(rotation == null) rotation = new TreeMap<>();
        rotation.put(time, new ModelEngineKeyframe(new String[] {xVal, yVal, zVal}, isBedrock));
    }

    public void normalize() {
        Map<Float, ModelEngineKeyframe> newRotation;
        Map<Float, ModelEngineKeyframe> newPosition;
        if (rotation != null) {
            newRotation = new TreeMap<>();
            // Times round to whole ticks, so close keys can merge: 0.01 s and 0.02 s both become
            // 0, and the 0.02 s frame wins because keys iterate in ascending order.
            rotation.keySet().forEach(rot -> newRotation.put((float) Math.round(rot * 20), rotation.get(rot)));
            rotation = newRotation;
        }
        if(position != null) {
            newPosition = new TreeMap<>();
            position.keySet().forEach(pos -> newPosition.put((float) Math.round(pos * 20), position.get(pos)));
            position = newPosition;
        }
    }

    public Map<Float, ModelEngineKeyframe> getRotation() {
        return rotation;
    }

    public Map<Float, ModelEngineKeyframe> getPosition() {
        return position;
    }
}
