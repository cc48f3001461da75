/*
 * Stores a bone's position and rotation keyframes in frame-ordered maps, plus one cache map per
 * channel for extra frames added through the setCache methods. Frame navigation returns -1 when no
 * neighbour exists. The cached navigation methods consult the cache first and fall back to the
 * plain keyframes, while the cached getters prefer a plain keyframe over a cached one at the same
 * frame.
 */
package com.peldalio.modelengine.generator.component.blueprint.element;

import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;
import com.peldalio.modelengine.api.generator.blueprint.Timeline;

import java.util.TreeMap;

public class BlueprintTimeline implements Timeline {

    private final TreeMap<Double, AbstractKeyframe<?>> position = new TreeMap<>();
    private final TreeMap<Double, AbstractKeyframe<?>> rotation = new TreeMap<>();

    /**
     * Kept apart from the plain maps so plain lookups and getNext/getPrev ignore cached frames.
     */
    private final TreeMap<Double, AbstractKeyframe<?>> positionCache = new TreeMap<>();
    private final TreeMap<Double, AbstractKeyframe<?>> rotationCache = new TreeMap<>();

    @Override
    public void setPosition(double frame, AbstractKeyframe<?> data) {
        position.put(frame, data);
    }

    @Override
    public void setRotation(double frame, AbstractKeyframe<?> data) {
        rotation.put(frame, data);
    }

    @Override
    public void setCachePosition(double frame, AbstractKeyframe<?> data) {
        positionCache.put(frame, data);
    }

    @Override
    public void setCacheRotation(double frame, AbstractKeyframe<?> data) {
        rotationCache.put(frame, data);
    }

    /**
     * Looks strictly after frame: with keys 0 and 10, frame 10 gives -1 and frame 3 gives 10.
     */
    @Override
    public double getNextPositionFrame(double frame) {
        Double k = position.higherKey(frame);
        return k == null ? -1 : k;
    }

    @Override
    public double getPrevPositionFrame(double frame) {
        Double k = position.lowerKey(frame);
        return k == null ? -1 : k;
    }

    /**
     * With plain keys 0 and 10 and a cached key 5, frame 0 gives 5, while frame 5 finds nothing
     * cached above it and falls back to the plain map, giving 10.
     */
    @Override
    public double getNextCachedPositionFrame(double frame) {
        Double k = positionCache.higherKey(frame);
        return k == null ? getNextPositionFrame(frame) : k;
    }

    @Override
    public double getPrevCachedPositionFrame(double frame) {
        Double k = positionCache.lowerKey(frame);
        return k == null ? getPrevPositionFrame(frame) : k;
    }

    @Override
    public double getNextRotationFrame(double frame) {
        Double k = rotation.higherKey(frame);
        return k == null ? -1 : k;
    }

    @Override
    public double getPrevRotationFrame(double frame) {
        Double k = rotation.lowerKey(frame);
        return k == null ? -1 : k;
    }

    @Override
    public double getNextCachedRotationFrame(double frame) {
        Double k = rotationCache.higherKey(frame);
        return k == null ? getNextRotationFrame(frame) : k;
    }

    @Override
    public double getPrevCachedRotationFrame(double frame) {
        Double k = rotationCache.lowerKey(frame);
        return k == null ? getPrevRotationFrame(frame) : k;
    }

    @Override
    public AbstractKeyframe<?> getPosition(double frame) {
        return position.get(frame);
    }

    /**
     * Looks in the plain map first, so a plain keyframe hides a cached one at the same frame;
     * returns null if neither map has the frame.
     */
    @Override
    public AbstractKeyframe<?> getCachedPosition(double frame) {
        return position.containsKey(frame) ? getPosition(frame) : positionCache.get(frame);
    }

    @Override
    public AbstractKeyframe<?> getRotation(double frame) {
        return rotation.get(frame);
    }

    @Override
    public AbstractKeyframe<?> getCachedRotation(double frame) {
        return rotation.containsKey(frame) ? getRotation(frame) : rotationCache.get(frame);
    }
}
