/*
 * Keyframe whose three keys are plain numbers, serving as both position and rotation data. It
 * converts other keyframes by parsing their key text, and blends toward a neighbouring numeric
 * keyframe with linear, spherical or four-point spline interpolation, building a new keyframe for
 * each result. The cache field is filled only by calculate, which every blending method runs on
 * its result, so getCache and calculateCache return null on a keyframe that calculate never ran
 * on. Rotation keys are kept in degrees and turned into radians only for blending.
 */
package com.peldalio.modelengine.api.animation.keyframes;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.util.math.Offset;
import com.peldalio.modelengine.api.util.math.Quaternion;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class NumericKeyframe extends AbstractCacheableKeyframe<Double> implements Convertible {

    /**
     * Set by calculate to this keyframe itself; null until then.
     */
    private NumericKeyframe cache;

    /**
     * All keys zero and smoothing off.
     */
    public NumericKeyframe() {
        this(0, 0, 0, false);
    }

    public NumericKeyframe(double x, double y, double z, boolean smooth) {
        setKey(x, y, z);
        setSmooth(smooth);
    }

    @Override
    public boolean check(AbstractKeyframe<?> other) {
        // Passes only if all three keys of the other keyframe read back as numbers through their
        // text, e.g. "1.5" passes while a word makes the first parse throw.
        try {
            Double.parseDouble(other.getKeyX().toString());
            Double.parseDouble(other.getKeyY().toString());
            Double.parseDouble(other.getKeyZ().toString());
        } catch(NumberFormatException ex) {
            return false;
        }
        return true;
    }

    @Override
    public NumericKeyframe calculate(ModeledEntity modeledEntity) {
        // The entity is not read; the keyframe caches and returns itself.
        cache = this;
        return this;
    }

    @Override
    public NumericKeyframe convert(AbstractKeyframe<?> other) {
        // Parses each key's text the same way check does, so a keyframe that check rejects makes
        // this throw NumberFormatException.
        return new NumericKeyframe(
                Double.parseDouble(other.getKeyX().toString()),
                Double.parseDouble(other.getKeyY().toString()),
                Double.parseDouble(other.getKeyZ().toString()),
                other.getSmooth()
        );
    }

    @Override
    public Vector toVector() {
        return new Vector(this.x, this.y, this.z);
    }

    @Override
    public EulerAngle toEuler() {
        // Keys are read as degrees: a key of 90 becomes about 1.5708 radians.
        return new EulerAngle(Math.toRadians(this.x), Math.toRadians(this.y), Math.toRadians(this.z));
    }

    @Override
    public boolean compatible(AbstractCacheableKeyframe<?> other) {
        return other instanceof NumericKeyframe;
    }

    @Override
    public NumericKeyframe calculateCache(ModeledEntity modeledEntity) {
        return cache;
    }

    @Override
    public NumericKeyframe getCache() {
        return cache;
    }

    @Override
    public NumericKeyframe createPositionCache(AbstractCacheableKeyframe<?> nextKeyframe, double delta, ModeledEntity modeledEntity) {
        // Returns null rather than blending with a non-numeric neighbour.
        if(!(nextKeyframe instanceof NumericKeyframe))
            return null;
        Vector start, end;
        // When isNext(delta) is false the endpoints swap and delta is raised by one, so a delta of
        // -0.25 is blended as 0.75 between the swapped pair.
        if(isNext(delta)) {
            start = toVector();
            end = nextKeyframe.toVector();
        } else {
            start = nextKeyframe.toVector();
            end = toVector();
            delta++;
        }
        Vector cache = Offset.lerp(end, start, delta);
        // The blended keyframe is smooth if either endpoint is.
        NumericKeyframe kf = new NumericKeyframe(cache.getX(), cache.getY(), cache.getZ(), nextKeyframe.getSmooth() || getSmooth());
        return kf.calculate(modeledEntity);
    }

    @Override
    public NumericKeyframe createRotationCache(AbstractCacheableKeyframe<?> nextKeyframe, double delta, ModeledEntity modeledEntity) {
        if(!(nextKeyframe instanceof NumericKeyframe))
            return null;
        EulerAngle start, end;
        if(isNext(delta)) {
            start = toEuler();
            end = nextKeyframe.toEuler();
        } else {
            start = nextKeyframe.toEuler();
            end = toEuler();
            delta++;
        }
        // Slerp works on radians from toEuler, and the result goes back to degrees to match the
        // key units of other keyframes.
        EulerAngle cache = Quaternion.slerp(end, start, delta);
        NumericKeyframe kf = new NumericKeyframe(Math.toDegrees(cache.getX()), Math.toDegrees(cache.getY()), Math.toDegrees(cache.getZ()), nextKeyframe.getSmooth() || getSmooth());
        return kf.calculate(modeledEntity);
    }

    @Override
    public AbstractCacheableKeyframe<?> createPositionCache(AbstractKeyframe<?> prevKeyframe, AbstractCacheableKeyframe<?> nextKeyframe, AbstractKeyframe<?> nextNextKeyframe, double delta, ModeledEntity modeledEntity) {
        if(!(nextKeyframe instanceof NumericKeyframe))
            return null;

        // The outer neighbours enter the spline at its ends: the keyframe after next as p0 and the
        // previous one as p3.
        Vector p0 = nextNextKeyframe.toVector();
        Vector p3 = prevKeyframe.toVector();

        Vector p1, p2;
        if(isNext(delta)) {
            p1 = toVector();
            p2 = nextKeyframe.toVector();
        } else {
            p1 = nextKeyframe.toVector();
            p2 = toVector();
            delta++;
        }

        Vector cache = Offset.lerp(p3, p2, p1, p0, delta);
        NumericKeyframe kf = new NumericKeyframe(cache.getX(), cache.getY(), cache.getZ(), nextKeyframe.getSmooth() || getSmooth());
        return kf.calculate(modeledEntity);
    }

    @Override
    public AbstractCacheableKeyframe<?> createRotationCache(AbstractKeyframe<?> prevKeyframe, AbstractCacheableKeyframe<?> nextKeyframe, AbstractKeyframe<?> nextNextKeyframe, double delta, ModeledEntity modeledEntity) {
        if(!(nextKeyframe instanceof NumericKeyframe))
            return null;

        EulerAngle p0 = nextNextKeyframe.toEuler();
        EulerAngle p3 = prevKeyframe.toEuler();

        EulerAngle p1, p2;
        if(isNext(delta)) {
            p1 = toEuler();
            p2 = nextKeyframe.toEuler();
        } else {
            p1 = nextKeyframe.toEuler();
            p2 = toEuler();
            delta++;
        }

        EulerAngle cache = Quaternion.splineLerp(p3, p2, p1, p0, delta);
        NumericKeyframe kf = new NumericKeyframe(Math.toDegrees(cache.getX()), Math.toDegrees(cache.getY()), Math.toDegrees(cache.getZ()), nextKeyframe.getSmooth() || getSmooth());
        return kf.calculate(modeledEntity);
    }
}
