/*
 * Contract for the animation state of one ActiveModel: named animation properties can be iterated,
 * looked up, started, checked and stopped, and the handler reports each bone's final position and
 * rotation.
 */
package com.peldalio.modelengine.api.animation;

import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;

import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public interface AnimationHandler {

	public ActiveModel getModel();

	public void updateAll();

	public void tickEffects();

	public void forEachProperty(BiConsumer<String, IAnimationProperty> consumer);

	public IAnimationProperty getAnimation(String name);

	public List<IAnimationProperty> getAnimations();

	public Vector getFinalPosition(ModelBone bone);

	public EulerAngle getFinalRotation(ModelBone bone);

	/**
	 * Starts an animation by name with lerp-in, lerp-out and speed values; the overload below
	 * takes a prepared IAnimationProperty instead, and both return a success flag.
	 */
	public boolean playAnimation(String name, double lerpIn, double lerpOut, double speed, boolean force);

	public boolean playAnimation(IAnimationProperty property, boolean force);

	public boolean isPlayingAnimation(String name);

	public void stopAnimation(String name);

	public void forceStopAnimation(String name);

	public void forceStopAllAnimations();
}
