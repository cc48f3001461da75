package com.peldalio.modelengine.api.animation.keyframes;

import com.peldalio.modelengine.api.model.ModeledEntity;

/**
 * Cacheable is an interface that marks a keyframe as cacheable.
 * If a keyframe class implements this interface, a cache can be generated for that keyframe.
 */
public interface Cacheable {

    /**
     * This performs a check on whether this keyframe is compatible with the provided keyframe.
     * A compatible keyframe is a keyframe that can have another keyframe of different type built on top of this keyframe.
     * @param abstractKeyframe - A keyframe to check compatibility to.
     * @return true if this keyframe is compatible with the keyframe that is being checked.
     */
    boolean compatible(AbstractCacheableKeyframe<?> abstractKeyframe);

    /**
     * This creates a cache for the keyframe.
     * Use {@link Cacheable#getCache()} to get the result from the calculated cache.
     * @param modeledEntity - Modeled entity that called this keyframe.
     * @return The keyframe built from this cache.
     */
    AbstractCacheableKeyframe<?> calculateCache(ModeledEntity modeledEntity);

    /**
     * This gets the cache of this keyframe.
     * @return The cache of this keyframe.
     */
    AbstractCacheableKeyframe<?> getCache();

    /**
     * This creates a cache for the keyframe, between it and the input cacheable keyframe.
     * @param abstractCacheableKeyframe - Compatible keyframe input. Usually this is built upon the keyframe's cache.
     * @param ratio - Ratio point; positive values lie toward the next frame, others toward the previous frame.
     * @param modeledEntity - Modeled entity that called this keyframe.
     * @return A keyframe built using this and the input keyframe.
     */
    AbstractCacheableKeyframe<?> createPositionCache(AbstractCacheableKeyframe<?> abstractCacheableKeyframe, double ratio, ModeledEntity modeledEntity);

    /**
     * The same thing as above, but for rotation.
     * @param abstractCacheableKeyframe - Compatible keyframe input. Usually this is built upon the keyframe's cache.
     * @param ratio - Ratio point; positive values lie toward the next frame, others toward the previous frame.
     * @param modeledEntity - Modeled entity that called this keyframe.
     * @return A keyframe built using this and the input keyframe.
     */
    AbstractCacheableKeyframe<?> createRotationCache(AbstractCacheableKeyframe<?> abstractCacheableKeyframe, double ratio, ModeledEntity modeledEntity);

    /**
     * This creates a cache for the keyframe, that is sandwiched in between the two frames that you input.
     * prevKeyframe -> thisKeyframe -> nextKeyframe.
     * @param prevKeyframe - Previous keyframe.
     * @param abstractCacheableKeyframe - Compatible keyframe input. Usually this is built from this keyframe's cache.
     * @param nextKeyframe - Next keyframe.
     * @param ratio - Ratio point; positive values lie toward the next frame, others toward the previous frame.
     * @param modeledEntity - Modeled entity that called this keyframe.
     * @return A keyframe built upon prevKeyframe, abstractCacheableKeyframe, and nextKeyframe.
     */
    AbstractCacheableKeyframe<?> createPositionCache(AbstractKeyframe<?> prevKeyframe, AbstractCacheableKeyframe<?> abstractCacheableKeyframe, AbstractKeyframe<?> nextKeyframe, double ratio, ModeledEntity modeledEntity);

    /**
     * The same thing as above, but for rotation.
     * @param prevKeyframe - Previous keyframe.
     * @param abstractCacheableKeyframe - Compatible keyframe input. Usually this is built from this keyframe's cache.
     * @param nextKeyframe - Next keyframe.
     * @param ratio - Ratio point; positive values lie toward the next frame, others toward the previous frame.
     * @param modeledEntity - Modeled entity that called this keyframe.
     * @return A keyframe built upon prevKeyframe, abstractCacheableKeyframe, and nextKeyframe.
     */
    AbstractCacheableKeyframe<?> createRotationCache(AbstractKeyframe<?> prevKeyframe, AbstractCacheableKeyframe<?> abstractCacheableKeyframe, AbstractKeyframe<?> nextKeyframe, double ratio, ModeledEntity modeledEntity);

    /**
     * A ratio of exactly 0 counts as the previous side. DuplexKeyframe uses this split to pair the
     * input either with the next cache at the given ratio, or with the previous cache at ratio +
     * 1. For example, -0.25 becomes 0.75 of the way from the previous cache to the input, and 0.25
     * stays 0.25 from the input toward the next cache.
     */
    default boolean isNext(double ratio) {
        return ratio > 0;
    }
}
