/*
 * Joins the keyframe base with the Cacheable contract for cache-building frames.
 */
package com.peldalio.modelengine.api.animation.keyframes;

public abstract class AbstractCacheableKeyframe<T> extends AbstractKeyframe<T> implements Cacheable {
}
