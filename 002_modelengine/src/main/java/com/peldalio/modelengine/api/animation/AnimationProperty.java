/*
 * Tracks one running BlueprintAnimation through lerp-in, play and lerp-out phases. Each update()
 * call dispatches on the phase and adds speed/20 to one counter, so speed 1 adds 0.05 per call.
 * Only the play phase moves the animation time, and the frame getters use that time to sample the
 * blueprint. update() returns false once the instance has finished, and stop() jumps straight to
 * lerp-out.
 */
package com.peldalio.modelengine.api.animation;

import com.peldalio.modelengine.api.animation.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.animation.blueprint.LoopMode;
import com.peldalio.modelengine.api.animation.keyframe.ScriptKeyframe;

import java.util.List;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class AnimationProperty {

    private final BlueprintAnimation blueprintAnimation;
    private final double lerpIn;
    private final double lerpOut;
    private double lerpInTime = 0;
    private double lerpOutTime = 0;
    private double time = 0;
    private double speed;
    /**
     * Every instance starts in LERPIN even when lerpIn is 0, and in that case the first update
     * only switches to PLAY.
     */
    private Phase phase = Phase.LERPIN;
    /**
     * When non-null, this replaces the blueprint's loop mode on every play update; null falls back
     * to the blueprint's mode.
     */
    private LoopMode forceLoopMode = null;
    private boolean forceOverride = false;

    public AnimationProperty(BlueprintAnimation blueprintAnimation) {
        this(blueprintAnimation, 0d, 0d, 1d);
    }

    public AnimationProperty(BlueprintAnimation blueprintAnimation, double lerpIn, double lerpOut, double speed) {
        this.blueprintAnimation = blueprintAnimation;
        this.lerpIn = lerpIn;
        this.lerpOut = lerpOut;
        this.speed = speed;
    }

    /**
     * Update the animation property. This will calculate the next keyframes required to do the animation.
     * @return Whether the update is successful. The method will return false if either animation has ended without looping, or no more lerp out is available.
     */
    public boolean update() {
        return switch (phase) {
            case LERPIN -> updateLerpIn();
            case PLAY -> updateTime();
            case LERPOUT -> updateLerpOut();
        };
    }

    // Update the lerp in phase
    private boolean updateLerpIn() {
        // The 0.00001 tolerance absorbs drift from summing speed/20. With lerpIn 0.12 and speed 1,
        // lerpInTime goes 0.05, 0.10, 0.15, and the fourth call switches to play, so lerpInTime
        // can overshoot lerpIn.
        if (lerpInTime >= lerpIn - 0.00001) {
            return updateTime();
        }
        lerpInTime += speed / 20;
        return true;
    }

    // Update the animation phase
    private boolean updateTime() {
        // This branch runs only when the call comes from updateLerpIn; that call just flips to
        // PLAY and leaves time unchanged.
        if (phase == Phase.LERPIN) {
            phase = Phase.PLAY;
            return true;
        }
        LoopMode mode = forceLoopMode == null ? blueprintAnimation.getLoopMode() : forceLoopMode;
        switch (mode) {
            case ONCE -> {
                // ONCE clamps time to the length; only the call after time has reached the length
                // hands over to lerp-out.
                if (time < blueprintAnimation.getLength()) {
                    time = Math.min(time + speed / 20, blueprintAnimation.getLength());
                    return true;
                }
                return updateLerpOut();
            }
            case HOLD -> {
                // HOLD keeps time pinned at the length and always returns true, so the animation
                // leaves play only through stop().
                time = Math.min(time + speed / 20, blueprintAnimation.getLength());
                return true;
            }
            case LOOP -> {
                // The modulus is length + 0.05, one step at speed 1, so the frame at the length is
                // shown before wrapping: with length 1 and speed 1, time runs about 0.95, 1.0,
                // then back near 0.
                time = (time + speed / 20) % (blueprintAnimation.getLength() + 0.05);
                return true;
            }
        }
        return false;
    }

    // Update the lerp out phase
    private boolean updateLerpOut() {
        // Coming from play with a positive lerpOut, this call only switches phase. With lerpOut
        // near 0 the check below returns false at once, so no lerp-out frames are produced.
        if (phase == Phase.PLAY && !(lerpOut <= 0.00001)) {
            phase = Phase.LERPOUT;
            return true;
        }
        // Lerp out phase
        if (lerpOutTime >= lerpOut - 0.00001) {
            return false;
        }
        lerpOutTime += speed / 20;
        return true;
    }

    // Begin the lerp out phase.
    public void stop() {
        // This skips the switching step in updateLerpOut and works from any phase, even mid
        // lerp-in. lerpOutTime is not reset, so a value left by setLerpOutTime carries over.
        phase = Phase.LERPOUT;
    }

    public enum Phase {
        LERPIN,
        PLAY,
        LERPOUT
    }

    public Vector getPositionFrame(String bone) {
        return blueprintAnimation.getPosition(bone, time);
    }

    public EulerAngle getRotationFrame(String bone) {
        return blueprintAnimation.getRotation(bone, time);
    }

    public List<ScriptKeyframe.Script> getScriptFrame() {
        return blueprintAnimation.getScripts(time);
    }

    public double getLerpInRatio() {
        // With lerpIn 0 this is 0/0, which is NaN for doubles. After an overshoot the ratio can
        // exceed 1, for example 0.15/0.12 = 1.25; getLerpOutRatio behaves the same way with
        // lerpOut.
        return lerpInTime / lerpIn;
    }

    public double getLerpOutRatio() {
        return lerpOutTime / lerpOut;
    }

    @Override
    public String toString() {
        return "AnimationProperty{" +
                "blueprintAnimation=" + blueprintAnimation +
                ", lerpIn=" + lerpIn +
                ", lerpOut=" + lerpOut +
                ", lerpInTime=" + lerpInTime +
                ", lerpOutTime=" + lerpOutTime +
                ", time=" + time +
                ", speed=" + speed +
                ", phase=" + phase +
                ", forceLoopMode=" + forceLoopMode +
                ", forceOverride=" + forceOverride +
                '}';
    }

    public BlueprintAnimation getBlueprintAnimation() {
        return blueprintAnimation;
    }

    public double getLerpIn() {
        return lerpIn;
    }

    public double getLerpOut() {
        return lerpOut;
    }

    public double getLerpInTime() {
        return lerpInTime;
    }

    public void setLerpInTime(double lerpInTime) {
        this.lerpInTime = lerpInTime;
    }

    public double getLerpOutTime() {
        return lerpOutTime;
    }

    public void setLerpOutTime(double lerpOutTime) {
        this.lerpOutTime = lerpOutTime;
    }

    public double getTime() {
        return time;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Phase getPhase() {
        return phase;
    }

    public LoopMode getForceLoopMode() {
        return forceLoopMode;
    }

    public void setForceLoopMode(LoopMode forceLoopMode) {
        this.forceLoopMode = forceLoopMode;
    }

    public boolean isForceOverride() {
        return forceOverride;
    }

    public void setForceOverride(boolean forceOverride) {
        this.forceOverride = forceOverride;
    }
}
