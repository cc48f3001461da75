/*
 * Holds one named animation as per-bone timelines plus its length, loop mode and override flag.
 * Loading code fills timelines through getOrCreateTimeline, and playback queries them by bone name
 * and time. A bone with no timeline gives null, zero or unit scale depending on the getter. Script
 * frames come only from the timeline stored under the key "effects".
 */
package com.peldalio.modelengine.api.animation.blueprint;

import com.peldalio.modelengine.api.animation.keyframe.ScriptKeyframe;
import com.peldalio.modelengine.api.animation.timeline.Timeline;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlueprintAnimation {

    /**
     * Keyed by bone name; the entry "effects" is the one getScripts reads.
     */
    private final Map<String, Timeline> timelines = new HashMap<>();
    private final String name;

    /**
     * Length stays 0 and loopMode stays null until their setters run.
     */
    private double length;
    private LoopMode loopMode;
    private boolean override;

    public BlueprintAnimation(String name) {

        this.name = name;
    }

    /**
     * Reuses an existing timeline, so repeated calls for the same bone build into one Timeline
     * instead of replacing it.
     */
    public Timeline getOrCreateTimeline(String bone) {

        if (timelines.containsKey(bone))
            return timelines.get(bone);

        Timeline timeline = new Timeline();
        timelines.put(bone, timeline);
        return timeline;
    }

    @Nullable
    public Vector getPosition(String bone, double time) {

        // A bone with no timeline gives null here; getPositionOrZero turns that into the origin.
        if (!timelines.containsKey(bone))
            return null;

        return timelines.get(bone).getPositionFrame(time);
    }

    @NotNull
    public Vector getPositionOrZero(String bone, double time) {

        Vector pos = getPosition(bone, time);
        if (pos == null)
            pos = new Vector(0, 0, 0);
        return pos;
    }

    @Nullable
    public EulerAngle getRotation(String bone, double time) {

        if (!timelines.containsKey(bone))
            return null;

        return timelines.get(bone).getRotationFrame(time);
    }

    @NotNull
    public EulerAngle getRotationOrZero(String bone, double time) {

        EulerAngle rot = getRotation(bone, time);
        if (rot == null)
            rot = TMath.makeAngle(0, 0, 0);
        return rot;
    }

    /**
     * With no timeline the fallback is unit scale (1, 1, 1) rather than null or zero, so a bone
     * without one keeps its size.
     */
    public Vector getScale(String bone, double time) {

        if (!timelines.containsKey(bone))
            return new Vector(1, 1, 1);

        return timelines.get(bone).getScaleFrame(time);
    }

    public List<ScriptKeyframe.Script> getScripts(double time) {

        // With no "effects" timeline this returns null, not an empty list, so callers must check
        // for null.
        if (!timelines.containsKey("effects"))
            return null;

        return timelines.get("effects").getScriptFrame(time);
    }

    public String getName() {

        return name;
    }

    public double getLength() {

        return length;
    }

    public void setLength(double length) {

        this.length = length;
    }

    public LoopMode getLoopMode() {

        return loopMode;
    }

    public void setLoopMode(LoopMode loopMode) {

        this.loopMode = loopMode;
    }

    public boolean isOverride() {

        return override;
    }

    public void setOverride(boolean override) {

        this.override = override;
    }
}
