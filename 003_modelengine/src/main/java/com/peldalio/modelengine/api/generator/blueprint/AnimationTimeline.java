/*
 * Holds one bone's position and rotation keyframes in two maps sorted by frame, plus two cache
 * maps that act as fallbacks. Callers fill the maps through the setters, and normalize then
 * rescales the keys of the two main maps only. The cached getters look in the main map first and
 * fall back to the cache. The cached neighbour-frame lookups work the other way round, checking
 * the cache first and falling back to the main map. A missing neighbour frame comes back as -1.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;

import java.util.TreeMap;

public class AnimationTimeline {

    /**
     * Sorted maps, so higherKey and lowerKey give the nearest keyframe on either side of any
     * frame.
     */
    private final TreeMap<Double, AbstractKeyframe<?>> position;
    private final TreeMap<Double, AbstractKeyframe<?>> rotation;

    /**
     * The cache maps are filled only through the setCache setters, and normalize leaves their keys
     * unchanged.
     */
    private final TreeMap<Double, AbstractKeyframe<?>> positionCache;
    private final TreeMap<Double, AbstractKeyframe<?>> rotationCache;

    public AnimationTimeline() {
        position = new TreeMap<>();
        rotation = new TreeMap<>();

        positionCache = new TreeMap<>();
        rotationCache = new TreeMap<>();
    }

    /**
     * Multiplies each key by 20 and rounds it to the nearest whole number, so 0.5 becomes 10 and
     * 1.26 becomes 25.2, then 25. Keys that round to the same value collapse into one, and the
     * later key in sorted order wins. Each further call multiplies by 20 again.
     */
    public void normalize() {
        TreeMap<Double, AbstractKeyframe<?>> temp = new TreeMap<>();

        for (double frame : position.keySet())
            temp.put((double) Math.round(frame * 20), position.get(frame));

        position.clear();
        position.putAll(temp);
        // Clears the reused temp map so that rotation keys don't mix with the position keys just
        // copied.
        temp.clear();

        for (double frame : rotation.keySet())
            temp.put((double)Math.round(frame * 20), rotation.get(frame));

        rotation.clear();
        rotation.putAll(temp);
        temp.clear();
    }

    public void setPosition(double frame, AbstractKeyframe<?> keyframe) {
        position.put(frame, keyframe);
    }
    public void setRotation(double frame, AbstractKeyframe<?> keyframe) {
        rotation.put(frame, keyframe);
    }

    public void setCachePosition(double frame, AbstractKeyframe<?> keyframe) {
        positionCache.put(frame, keyframe);
    }
    public void setCacheRotation(double frame, AbstractKeyframe<?> keyframe) {
        rotationCache.put(frame, keyframe);
    }

    public AbstractKeyframe<?> getPosition(double frame) {
        return position.get(frame);
    }
    /**
     * When both maps hold the frame, the main map's keyframe is returned.
     */
    public AbstractKeyframe<?> getCachedPosition(double frame) {
        if (position.containsKey(frame))
            return getPosition(frame);
        return positionCache.get(frame);
    }

    public double getNextPositionFrame(double frame) {
        Double key = position.higherKey(frame);
        return key == null ? -1 : key;
    }

    public double getPrevPositionFrame(double frame) {
        Double key = position.lowerKey(frame);
        return key == null ? -1 : key;
    }

    /**
     * Any later cache key wins over a nearer main key. With cache {30}, main {10} and frame 5, the
     * result is 30; with an empty cache it would be 10.
     */
    public double getNextCachedPositionFrame(double frame) {
        Double key = positionCache.higherKey(frame);
        return key == null ? getNextPositionFrame(frame) : key;
    }

    public double getPrevCachedPositionFrame(double frame) {
        Double key = positionCache.lowerKey(frame);
        return key == null ? getPrevPositionFrame(frame) : key;
    }

    public AbstractKeyframe<?> getRotation(double frame) {
        return rotation.get(frame);
    }
    public AbstractKeyframe<?> getCachedRotation(double frame) {
        if (rotation.containsKey(frame))
            return getRotation(frame);
        return rotationCache.get(frame);
    }

    public double getNextRotationFrame(double frame) {
        Double key = rotation.higherKey(frame);
        return key == null ? -1 : key;
    }

    public double getPrevRotationFrame(double frame) {
        Double key = rotation.lowerKey(frame);
        return key == null ? -1 : key;
    }

    public double getNextCachedRotationFrame(double frame) {
        Double key = rotationCache.higherKey(frame);
        return key == null ? getNextRotationFrame(frame) : key;
    }

    public double getPrevCachedRotationFrame(double frame) {
        Double key = rotationCache.lowerKey(frame);
        return key == null ? getPrevRotationFrame(frame) : key;
    }
}
