/*
 * Blends two keyframes by a ratio keyframe, with the previous end held in x, the next end in y and
 * the ratio in z. calculate or calculateCache must run first, because they fill prevCache and
 * nextCache. toVector, toEuler and the cache builders all read those two fields. toVector
 * interpolates each axis linearly, toEuler slerps the two rotations, and every create method
 * builds a new duplex frame between a given keyframe and one stored end.
 */
package com.peldalio.modelengine.api.animation.keyframes;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.util.math.Quaternion;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class DuplexKeyframe extends AbstractCacheableKeyframe<AbstractKeyframe<?>> {

    /**
     * Set to this once calculate or calculateCache succeeds, and null before that.
     */
    private DuplexKeyframe cache;

    private AbstractCacheableKeyframe<?> prevCache;
    private AbstractCacheableKeyframe<?> nextCache;

    /**
     * Wraps the scalar ratio in a NumericKeyframe with that value on each axis and no smoothing.
     */
    public DuplexKeyframe(AbstractKeyframe<?> prevKeyframe, AbstractKeyframe<?> nextKeyframe, double ratio, boolean smooth) {
        this(prevKeyframe, nextKeyframe, new NumericKeyframe(ratio, ratio, ratio, false), smooth);
    }

    public DuplexKeyframe(AbstractKeyframe<?> prevKeyframe, AbstractKeyframe<?> nextKeyframe, NumericKeyframe ratio, boolean smooth) {
        setKey(prevKeyframe, nextKeyframe, ratio);
        setSmooth(smooth);
    }

    @Override
    public DuplexKeyframe calculate(ModeledEntity modeledEntity) {
        AbstractKeyframe<?> prevFrame = x.calculate(modeledEntity);
        AbstractKeyframe<?> nextFrame = y.calculate(modeledEntity);

        // Succeeds only when the ratio is numeric and both ends resolve to cacheable frames. Any
        // other case returns null and leaves the fields unchanged.
        if (z instanceof NumericKeyframe && prevFrame instanceof AbstractCacheableKeyframe && nextFrame instanceof AbstractCacheableKeyframe) {
            prevCache = (AbstractCacheableKeyframe<?>) prevFrame;
            nextCache = (AbstractCacheableKeyframe<?>) nextFrame;
            // The keys are replaced by the ends' caches, so a later calculate resolves those
            // caches instead of the original keyframes.
            setKey(prevCache.getCache(), nextCache.getCache(), z);
            cache = this;
        } else
            return null;
        return cache;
    }

    @Override
    public Vector toVector() {
        Vector prev = prevCache.toVector();
        Vector next = nextCache.toVector();
        Vector ratio = z.toVector();
        // Per-axis lerp, prev + (next - prev) * ratio: prev (0,0,0), next (2,4,6) and ratio
        // (0.5,0.5,0.5) give (1,2,3).
        return next.subtract(prev).multiply(ratio).add(prev);
    }

    @Override
    public EulerAngle toEuler() {
        // Only the ratio's X component serves as the slerp fraction.
        return Quaternion.slerp(prevCache.toEuler(), nextCache.toEuler(), z.toVector().getX());
    }

    @Override
    public boolean compatible(AbstractCacheableKeyframe<?> abstractKeyframe) {
        return true;
    }

    @Override
    public DuplexKeyframe calculateCache(ModeledEntity modeledEntity) {
        // Sets prevCache and nextCache, and stores this instance as the cache.
        if (x instanceof Cacheable && y instanceof Cacheable && z instanceof NumericKeyframe) {
            // Unlike calculate, this takes the caches of the original x and y without resolving
            // them first, and it leaves the keys untouched.
            prevCache = ((Cacheable) x).calculateCache(modeledEntity);
            nextCache = ((Cacheable) y).calculateCache(modeledEntity);
            cache = this;
            return this;
        }
        return null;
    }

    @Override
    public DuplexKeyframe getCache() {
        return cache;
    }

    @Override
    public AbstractCacheableKeyframe<?> createPositionCache(AbstractCacheableKeyframe<?> abstractCacheableKeyframe, double ratio, ModeledEntity modeledEntity) {
        // The entity is ignored, as are the prev and next keyframes in the three-frame variants,
        // and position and rotation share one builder.
        return createCache(abstractCacheableKeyframe, ratio);
    }

    @Override
    public AbstractCacheableKeyframe<?> createRotationCache(AbstractCacheableKeyframe<?> abstractCacheableKeyframe, double ratio, ModeledEntity modeledEntity) {
        return createCache(abstractCacheableKeyframe, ratio);
    }

    @Override
    public AbstractCacheableKeyframe<?> createPositionCache(AbstractKeyframe<?> prevKeyframe, AbstractCacheableKeyframe<?> abstractCacheableKeyframe, AbstractKeyframe<?> nextKeyframe, double ratio, ModeledEntity modeledEntity) {
        return createCache(abstractCacheableKeyframe, ratio);
    }

    @Override
    public AbstractCacheableKeyframe<?> createRotationCache(AbstractKeyframe<?> prevKeyframe, AbstractCacheableKeyframe<?> abstractCacheableKeyframe, AbstractKeyframe<?> nextKeyframe, double ratio, ModeledEntity modeledEntity) {
        return createCache(abstractCacheableKeyframe, ratio);
    }

    private AbstractCacheableKeyframe<?> createCache(AbstractCacheableKeyframe<?> abstractCacheableKeyframe, double ratio) {
        // A positive ratio pairs the input with the next end and keeps the ratio. Otherwise the
        // previous end is paired with the input and the ratio shifts up by one, so -0.25 becomes
        // 0.75 measured from the previous end. The new frame is smooth if either end is smooth.
        if (isNext(ratio))
            return new DuplexKeyframe(abstractCacheableKeyframe, nextCache, ratio, abstractCacheableKeyframe.getSmooth() || nextCache.getSmooth());
        else
            return new DuplexKeyframe(prevCache, abstractCacheableKeyframe, ratio + 1, prevCache.getSmooth() || abstractCacheableKeyframe.getSmooth());
    }
}
