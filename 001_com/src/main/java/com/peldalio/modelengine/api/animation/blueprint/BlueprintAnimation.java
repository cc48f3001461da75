/*
 * Holds one named animation as a map from bone name to Timeline, plus its length, loop mode and
 * override flag. Loaders fill it through getOrCreateTimeline, and the frame getters ask the bone's
 * timeline for a value at the given IAnimationProperty. A bone with no timeline yields null for
 * position and rotation, zero in the OrZero variants, and (1,1,1) for scale.
 */
package com.peldalio.modelengine.api.animation.blueprint;

import com.peldalio.modelengine.api.animation.keyframe.type.ScriptKeyframe;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.animation.timeline.Timeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlueprintAnimation {

	/**
	 * Keyed by bone name; scripts are stored under the key "effects" instead.
	 */
	private final Map<String, Timeline> timelines = new HashMap<>();
	@Getter
	private final String name;
	@Getter
	@Setter
	private double length;
	@Getter
	@Setter
	private LoopMode loopMode;
	@Getter
	@Setter
	private boolean override;

	public BlueprintAnimation(String name) {

		this.name = name;
	}

	/**
	 * computeIfAbsent makes repeated calls for the same bone return the same Timeline, so
	 * keyframes added across calls accumulate in one place.
	 */
	public Timeline getOrCreateTimeline(String bone) {

		return timelines.computeIfAbsent(bone, s -> new Timeline());
	}

	public Timeline getTimeline(String bone) {

		return timelines.get(bone);
	}

	@Nullable
	public Vector getPosition(String bone, IAnimationProperty property) {

		Timeline timeline = timelines.get(bone);
		if (timeline == null)
			return null;

		return timeline.getPositionFrame(property);
	}

	/**
	 * Builds a new zero Vector for each missing frame, so callers get a separate instance each
	 * time.
	 */
	@NotNull
	public Vector getPositionOrZero(String bone, IAnimationProperty property) {

		Vector pos = getPosition(bone, property);
		if (pos == null)
			pos = new Vector(0, 0, 0);

		return pos;
	}

	@Nullable
	public EulerAngle getRotation(String bone, IAnimationProperty property) {

		Timeline timeline = timelines.get(bone);
		if (timeline == null)
			return null;

		return timeline.getRotationFrame(property);
	}

	@NotNull
	public EulerAngle getRotationOrZero(String bone, IAnimationProperty property) {

		EulerAngle rot = getRotation(bone, property);
		if (rot == null)
			rot = EulerAngle.ZERO;

		return rot;
	}

	/**
	 * A missing timeline gives (1,1,1), the neutral scale, rather than zero.
	 */
	public Vector getScale(String bone, IAnimationProperty property) {

		Timeline timeline = timelines.get(bone);
		if (timeline == null)
			return new Vector(1, 1, 1);

		return timeline.getScaleFrame(property);
	}

	/**
	 * Returns null, not an empty list, when no "effects" timeline exists.
	 */
	public List<ScriptKeyframe.Script> getScripts(IAnimationProperty property) {

		Timeline timeline = timelines.get("effects");
		if (timeline == null)
			return null;

		return timeline.getScriptFrame(property);
	}
}
