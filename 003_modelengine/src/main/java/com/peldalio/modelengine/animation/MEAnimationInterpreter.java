/*
 * Computes a model part's position and rotation for the current tick from an animation property's
 * timeline. Both public methods first register the property with the modeled entity's query, then
 * branch on the stage. Lerp-in blends from the part's current delta toward the first key, lerp-out
 * blends back toward the incoming delta or zero, and any other stage interpolates between the keys
 * around the current frame. Generic keyframes are converted through the animation manager and
 * written back, and interpolations of cacheable keys are stored per frame, so reading the timeline
 * also changes it. The position and rotation paths mirror each other.
 */
package com.peldalio.modelengine.animation;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.AnimationInterpreter;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.animation.keyframes.AbstractCacheableKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.Cacheable;
import com.peldalio.modelengine.api.animation.keyframes.DuplexKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.GenericKeyframe;
import com.peldalio.modelengine.api.animation.keyframes.NumericKeyframe;
import com.peldalio.modelengine.api.generator.blueprint.AnimationTimeline;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.util.math.Offset;
import com.peldalio.modelengine.api.util.math.Quaternion;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class MEAnimationInterpreter implements AnimationInterpreter{
	
	/**
	 * Multiplying by this keeps X and Y and negates Z; it is applied to positions from the default
	 * and lerp-in paths, not to the lerp-out result.
	 */
	private static final Vector negVec = new Vector(1, 1, -1);

	@Override
	public Vector getFramePosition(PartEntity entity, StateProperty property, Vector delta) {
		// The property is registered with the query before the timeline lookup, so it is recorded
		// even for a part that has no timeline.
		entity.getActiveModel().getModeledEntity().getQuery().addQuery(property);
		AnimationTimeline keys = property.getTimeline(entity.getPartId()); 
		if (keys == null)
			return delta;

		StateProperty.Stage stage = property.getStage();
		switch (stage) {
		case LERP_IN:
			return getLerpInPosition(entity, keys, property, delta);
		case LERP_OUT:
			return getLerpOutPosition(entity, property, delta);
		default:
			// Keyframe positions come out with Z mirrored, e.g. (1, 2, 3) becomes (1, 2, -3).
			return getPosition(entity, keys, property).multiply(negVec);
		}
	}

	@Override
	public EulerAngle getFrameRotation(PartEntity entity, StateProperty property, EulerAngle delta) {
		entity.getActiveModel().getModeledEntity().getQuery().addQuery(property);
		AnimationTimeline keys = property.getTimeline(entity.getPartId()); 
		if (keys == null)
			return delta;

		StateProperty.Stage stage = property.getStage();
		switch (stage) {
		case LERP_IN:
			return getLerpInRotation(entity, keys, property, delta);
		case LERP_OUT:
			return getLerpOutRotation(entity, property, delta);
		default:
			return getRotation(entity, keys, property);
		}
	}

	// Each stage has its own private method for computing the result.
	private Vector getLerpInPosition(PartEntity part, AnimationTimeline keys, StateProperty property, Vector delta) {
		// The frame counts up from minus the lerp-in length, so -frame is the lerp-in left. Each
		// step covers speed over what is left, capped at 1: speed 1 at frame -4 gives 0.25, and
		// the step at frame -1 reaches the first key.
		double ratio = Math.min(property.getSpeed() / -property.getFrame(), 1);
		// The first key after frame -1 is the target the lerp-in moves toward.
		double fFrame = keys.getNextPositionFrame(-1);
		AbstractKeyframe<?> fKey = keys.getPosition(fFrame);

		if (fKey == null)
			return delta;

		Vector fVec = processPosition(fKey, fFrame, part.getActiveModel().getModeledEntity(), keys).toVector().multiply(negVec);
		// With override the blend replaces the incoming delta; otherwise the blend is added on top
		// of it.
		if (property.isOverride())
			return Offset.lerp(part.getDeltaPosition(), fVec, ratio);
		return Offset.lerp(part.getDeltaPosition(), fVec, ratio).add(delta);
	}

	private Vector getLerpOutPosition(PartEntity part, StateProperty property, Vector delta) {
		// Same capped ratio idea as lerp-in, counted against the lerp-out length: speed 1 with
		// lerpOutFrame 4 gives 0.25, and anything at or past 1 snaps fully.
		double ratio = Math.min(property.getSpeed() / property.getLerpOutFrame(), 1);

		if (property.isOverride())
			return Offset.lerp(part.getDeltaPosition(), delta, ratio);
		return Offset.lerp(part.getDeltaPosition(), new Vector(), ratio).add(delta);
	}

	private Vector getPosition(PartEntity part, AnimationTimeline keys, StateProperty property) {
		ModeledEntity entity = part.getActiveModel().getModeledEntity();

		// A key already cached for this exact frame skips all neighbour lookup; a null result from
		// processing falls back to the zero vector.
		AbstractKeyframe<?> key = keys.getCachedPosition(property.getFrame());
		if (key != null) { 
			AbstractKeyframe<?> k = processPosition(key, property.getFrame(), entity, keys);
			if (k == null)
				return new Vector();
			return k.toVector();
		}

		double nFrame = keys.getNextPositionFrame(property.getFrame());
		double pFrame = keys.getPrevPositionFrame(property.getFrame());
		AbstractKeyframe<?> nKey, pKey;
		nKey = keys.getPosition(nFrame);
		pKey = keys.getPosition(pFrame);

		// A generic next key is converted once and written back; if conversion still yields a
		// generic key, an empty NumericKeyframe takes its place so the slot is never generic
		// again.
		if (nKey instanceof GenericKeyframe) { // Attempt to convert the GenericKeyframe if it exists
			nKey = processPosition(nKey, nFrame, entity, keys);
			if (nKey instanceof GenericKeyframe)
				nKey = new NumericKeyframe();

			keys.setPosition(nFrame, nKey);
		}

		if (nKey instanceof AbstractCacheableKeyframe && pKey instanceof AbstractCacheableKeyframe) {
			// Fraction of the way from the previous key to the next: pFrame 10, nFrame 20, current
			// frame 15 gives 0.5.
			double ratio = (property.getFrame() - pFrame) / (nFrame - pFrame);
			AbstractCacheableKeyframe<?> nCKey = (AbstractCacheableKeyframe<?>) nKey;
			AbstractCacheableKeyframe<?> pCKey = (AbstractCacheableKeyframe<?>) pKey;
			AbstractCacheableKeyframe<?> dKey;

			double nnFrame = keys.getNextPositionFrame(nFrame);
			// When there is no key after the next one (-1), the next key stands in as its own
			// outer neighbour; ppKey below does the same with the previous key.
			AbstractKeyframe<?> nnKey = nnFrame == -1 ? nKey : keys.getPosition(nnFrame);
			if (nnKey instanceof GenericKeyframe) {
				nnKey = ModelEngineAPI.api.getAnimationManager().convertKeyframe(nnKey);
				if (nnKey instanceof GenericKeyframe) {
					nnKey = new NumericKeyframe();
					keys.setPosition(nnFrame, nnKey);
				}
			}
			double ppFrame = keys.getPrevPositionFrame(pFrame);
			AbstractKeyframe<?> ppKey = ppFrame == -1 ? pKey : keys.getPosition(ppFrame);

			boolean smooth;
			// Whichever key accepts the other builds the cache. From the previous key the ratio is
			// shifted by -1 so it is measured from the next key, e.g. 0.25 becomes -0.75.
			// Incompatible pairs fall back to a DuplexKeyframe of both keys.
			if (nCKey.compatible(pCKey)) {
				smooth = nCKey.getSmooth() || pCKey.getSmooth();
				if (!smooth) {
					dKey = nCKey.createPositionCache(pCKey, ratio, entity);
				} else {
					dKey = nCKey.createPositionCache(ppKey, pCKey, nnKey, ratio, entity);
				}
			} else if(pCKey.compatible(nCKey)) {
				smooth = nCKey.getSmooth() || pCKey.getSmooth();
				if (!smooth) {
					dKey = pCKey.createPositionCache(nCKey, ratio - 1, entity);
				} else {
					dKey = pCKey.createPositionCache(ppKey, nCKey, nnKey, ratio - 1, entity);
				}
			} else {
				smooth = nKey.getSmooth() || pKey.getSmooth();
				dKey = new DuplexKeyframe(pKey, nKey, ratio, smooth).calculate(entity);
			}
			// Storing the result under the current frame lets the next call at this frame return
			// through getCachedPosition above.
			keys.setCachePosition(property.getFrame(), dKey.getCache());
			return dKey.toVector();
		}

		// Keys that are not both cacheable are recalculated on every call with nothing cached: a
		// plain lerp when neither key is smooth, otherwise a four-point lerp through the outer
		// neighbours.
		if (nKey != null) {
			Vector nVec = nKey.calculate(entity).toVector(); 
			if (pKey != null) {
				Vector pVec = pKey.calculate(entity).toVector(); 
				double ratio = (property.getFrame() - pFrame) / (nFrame - pFrame);

				if (!nKey.getSmooth() && !pKey.getSmooth()) {
					return Offset.lerp(pVec, nVec, ratio);
				}

				double nnFrame = keys.getNextPositionFrame(nFrame);
				AbstractKeyframe<?> nnKey = nnFrame == -1 ? nKey : keys.getPosition(nnFrame);
				if (nnKey instanceof GenericKeyframe) {
					nnKey = ModelEngineAPI.api.getAnimationManager().convertKeyframe(nnKey);
					if (nnKey instanceof GenericKeyframe) {
						nnKey = new NumericKeyframe();
						keys.setPosition(nnFrame, nnKey);
					}
				}
				Vector nnVec = nnKey.calculate(entity).toVector(); 

				double ppFrame = keys.getPrevPositionFrame(pFrame);
				AbstractKeyframe<?> ppKey = ppFrame == -1 ? pKey : keys.getPosition(ppFrame);
				Vector ppVec = ppKey.calculate(entity).toVector();
				return Offset.lerp(ppVec, pVec, nVec, nnVec, ratio);
			}
			// Past the ends of the timeline the nearest key's value is held, and with no keys at
			// all the part sits at zero.
			return nVec;
		}

		if (pKey != null)
			return pKey.calculate(entity).toVector();

		return new Vector(0, 0, 0);
	}

	private EulerAngle getLerpInRotation(PartEntity part, AnimationTimeline keys, StateProperty property, EulerAngle delta) {
		// Same lerp-in ratio as for positions: speed 1 at frame -4 gives 0.25.
		double ratio = Math.min(property.getSpeed() / -property.getFrame(), 1);
		double fFrame = keys.getNextRotationFrame(-1);
		AbstractKeyframe<?> fKey = keys.getRotation(fFrame);

		if (fKey == null)
			return delta;

		EulerAngle fAng = processRotation(fKey, fFrame, part.getActiveModel().getModeledEntity(), keys).toEuler();
		if (property.isOverride())
			return Quaternion.slerpF(part.getDeltaRotation(), fAng, ratio);
		// Rotations are combined as quaternions rather than added, and no axis is mirrored.
		return Quaternion.combine(Quaternion.slerpF(part.getDeltaRotation(), fAng, ratio), delta);
	}

	private EulerAngle getLerpOutRotation(PartEntity part, StateProperty property, EulerAngle delta) {
		double ratio = Math.min(property.getSpeed() / property.getLerpOutFrame(), 1);

		if (property.isOverride())
			return Quaternion.slerpF(part.getDeltaRotation(), delta, ratio);
		// The non-override case slerps the leftover delta rotation toward zero and then applies
		// the incoming delta on top.
		return Quaternion.combine(Quaternion.slerpF(part.getDeltaRotation(), EulerAngle.ZERO, ratio), delta);
	}

	private EulerAngle getRotation(PartEntity part, AnimationTimeline keys, StateProperty property) {
		ModeledEntity entity = part.getActiveModel().getModeledEntity();

		// Cached rotation for this frame short-circuits the lookup; a null processed key gives a
		// zero angle.
		AbstractKeyframe<?> k = keys.getCachedRotation(property.getFrame());
		if (k != null) {
			AbstractKeyframe<?> kF = processRotation(k, property.getFrame(), entity, keys);
			if(kF == null)
				return EulerAngle.ZERO;
			return kF.toEuler();
		}

		double nFrame = keys.getNextRotationFrame(property.getFrame());
		double pFrame = keys.getPrevRotationFrame(property.getFrame());
		AbstractKeyframe<?> nKey, pKey;
		nKey = keys.getRotation(nFrame);
		pKey = keys.getRotation(pFrame);

		if (nKey instanceof GenericKeyframe) {
			nKey = processRotation(nKey, nFrame, entity, keys);
			if (nKey instanceof GenericKeyframe)
				nKey = new NumericKeyframe();
			keys.setRotation(nFrame, nKey);
		}

		// Same cache-building path as for positions, but it uses createRotationCache and is stored
		// with setCacheRotation.
		if (nKey instanceof AbstractCacheableKeyframe && pKey instanceof AbstractCacheableKeyframe) {
			double ratio = (property.getFrame() - pFrame) / (nFrame - pFrame);
			AbstractCacheableKeyframe<?> nCKey = (AbstractCacheableKeyframe<?>) nKey;
			AbstractCacheableKeyframe<?> pCKey = (AbstractCacheableKeyframe<?>) pKey;
			AbstractCacheableKeyframe<?> dKey;

			double nnFrame = keys.getNextRotationFrame(nFrame);
			AbstractKeyframe<?> nnKey = nnFrame == -1 ? nKey : keys.getRotation(nnFrame);
			if (nnKey instanceof GenericKeyframe) {
				nnKey = ModelEngineAPI.api.getAnimationManager().convertKeyframe(nnKey);
				if (nnKey instanceof GenericKeyframe) {
					nnKey = new NumericKeyframe();
					keys.setRotation(nnFrame, nnKey);
				}
			}
			double ppFrame = keys.getPrevRotationFrame(pFrame);
			AbstractKeyframe<?> ppKey = ppFrame == -1 ? pKey : keys.getRotation(ppFrame);

			boolean smooth;
			if (nCKey.compatible(pCKey)) {
				smooth = nCKey.getSmooth() || pCKey.getSmooth();
				if (!smooth) {
					dKey = nCKey.createRotationCache(pCKey, ratio, entity);
				} else {
					dKey = nCKey.createRotationCache(ppKey, pCKey, nnKey, ratio, entity);
				}
			} else if(pCKey.compatible(nCKey)) {
				smooth = nCKey.getSmooth() || pCKey.getSmooth();
				if (!smooth) {
					dKey = pCKey.createRotationCache(nCKey, ratio - 1, entity);
				} else {
					dKey = pCKey.createRotationCache(ppKey, nCKey, nnKey, ratio - 1, entity);
				}
			} else {
				smooth = nKey.getSmooth() || pKey.getSmooth();
				dKey = new DuplexKeyframe(pKey, nKey, ratio, smooth).calculate(entity);
			}
			keys.setCacheRotation(property.getFrame(), dKey.getCache());
			return dKey.toEuler();
		}

		if (nKey != null) {
			EulerAngle nAng = nKey.calculate(entity).toEuler(); 
			if (pKey != null) {
				EulerAngle pAng = pKey.calculate(entity).toEuler(); 
				double ratio = (property.getFrame() - pFrame) / (nFrame - pFrame);

				if (!nKey.getSmooth() && !pKey.getSmooth()) {
					// Two non-smooth keys use a plain slerp; if either key is smooth, a spline
					// through four keys is used below.
					return Quaternion.slerp(pAng, nAng, ratio);
				}

				double nnFrame = keys.getNextRotationFrame(nFrame);
				AbstractKeyframe<?> nnKey = nnFrame == -1 ? nKey : keys.getRotation(nnFrame);
				if (nnKey instanceof GenericKeyframe) {
					nnKey = ModelEngineAPI.api.getAnimationManager().convertKeyframe(nnKey);
					if (nnKey instanceof GenericKeyframe) {
						nnKey = new NumericKeyframe();
						keys.setRotation(nnFrame, nnKey);
					}
				}
				EulerAngle nnAng = nnKey.calculate(entity).toEuler(); 

				double ppFrame = keys.getPrevRotationFrame(pFrame);
				AbstractKeyframe<?> ppKey = ppFrame == -1 ? pKey : keys.getRotation(ppFrame);
				EulerAngle ppAng = ppKey.calculate(entity).toEuler();
				return Quaternion.splineLerp(ppAng, pAng, nAng, nnAng, ratio);
			}
			return nAng;
		}

		if (pKey != null)
			return pKey.calculate(entity).toEuler();

		return new EulerAngle(0, 0, 0);
	}

	// Converts generic keyframes and stores the result back into the timeline
	private AbstractKeyframe<?> processPosition(AbstractKeyframe<?> key, double frame, ModeledEntity entity, AnimationTimeline keys) {

		if (key instanceof AbstractCacheableKeyframe)
			return ((AbstractCacheableKeyframe<?>) key).calculateCache(entity);
		if (!(key instanceof GenericKeyframe))
			return key.calculate(entity);

		AbstractKeyframe<?> cKey = ModelEngineAPI.api.getAnimationManager().convertKeyframe(key);
		if (cKey instanceof Cacheable) {
			cKey = cKey.calculate(entity);
			keys.setPosition(frame, ((Cacheable) cKey).getCache());
		} else {
			if (cKey instanceof GenericKeyframe)
				cKey = new NumericKeyframe();
			keys.setPosition(frame, cKey);
			cKey = cKey.calculate(entity);
		}
		return cKey;
	}

	/**
	 * Rotation twin of processPosition: it converts a generic key, stores the result in the
	 * rotation slot for this frame, and returns the calculated key.
	 */
	private AbstractKeyframe<?> processRotation(AbstractKeyframe<?> key, double frame, ModeledEntity entity, AnimationTimeline keys) {

		if (key instanceof AbstractCacheableKeyframe)
			return ((AbstractCacheableKeyframe<?>) key).calculateCache(entity);
		if (!(key instanceof GenericKeyframe))
			return key.calculate(entity);

		AbstractKeyframe<?> cKey = ModelEngineAPI.api.getAnimationManager().convertKeyframe(key);
		if (cKey instanceof Cacheable) {
			cKey = cKey.calculate(entity);
			keys.setRotation(frame, ((Cacheable) cKey).getCache());
		} else {
			if (cKey instanceof GenericKeyframe)
				cKey = new NumericKeyframe();
			keys.setRotation(frame, cKey);
			cKey = cKey.calculate(entity);
		}
		return cKey;
	}
}
