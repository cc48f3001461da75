/*
 * Holds one keyframe's three per-axis keys, all of one type, plus a smooth flag. Subclasses turn
 * the keys into a resolved keyframe through calculate, then read that result as a position Vector
 * or a rotation EulerAngle.
 */
package com.peldalio.modelengine.api.animation.keyframes;

import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public abstract class AbstractKeyframe<T> {
    protected T x;
    protected T y;
    protected T z;
    protected boolean smooth;

    public void setKey(T x, T y, T z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public T getKeyX() {
        return x;
    }

    public T getKeyY() {
        return y;
    }

    public T getKeyZ() {
        return z;
    }

    public boolean getSmooth() {
        return smooth;
    }

    /**
     * Among the subclasses shown, this returns the same instance, a new keyframe, or null.
     */
    public abstract AbstractKeyframe<?> calculate(ModeledEntity modeledEntity);
    public abstract Vector toVector();
    public abstract EulerAngle toEuler();
}
