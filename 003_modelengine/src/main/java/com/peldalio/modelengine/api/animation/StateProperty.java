/*
 * Tracks one playing animation state through three stages: lerp-in, core playback and lerp-out.
 * The frame starts at minus the lerp-in length and rises by speed on each incrementFrame call.
 * Reaching 0 enters the core. Passing the animation length either wraps the frame to 1 when
 * looping or switches to lerp-out, which counts out down until it is spent. Loop and override
 * follow the blueprint unless forced, and the state also answers "state.*" queries.
 */
package com.peldalio.modelengine.api.animation;

import com.peldalio.modelengine.api.generator.blueprint.AnimationTimeline;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintAnimation;

public class StateProperty implements Queryable {

    public enum Stage {
        LERP_IN, CORE, LERP_OUT;
    }

    private final String state;
    private final BlueprintAnimation animation;
    private Stage stage;
    private float speed;
    private final float in;
    private float frame;
    private float out;

    /**
     * Null means not forced, so the blueprint animation's own setting applies.
     */
    private Boolean forceLoop = null;
    private Boolean forceOverride = null;

    public StateProperty(String state, BlueprintAnimation animation, int in, int out) {
        this(state, animation, in, out, 1);
    }

    public StateProperty(String state, BlueprintAnimation animation, int in, int out, float speed) {
        this.state = state;
        // With in 5 the frame starts at -5 in LERP_IN; with in 0 it starts at 0 directly in CORE.
        this.stage = in > 0 ? Stage.LERP_IN : Stage.CORE;
        this.in = in;
        this.frame = -in;
        this.out = out;
        this.speed = speed;

        this.animation = animation;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setLoop(boolean loop) {
        forceLoop = loop;
    }

    public void setOverride(boolean override) {
        forceOverride = override;
    }

    /**
     * Returns false only once lerp-out has counted down to zero or below; every other step returns
     * true. With in 2 and speed 1 the frame goes -2, -1, then 0, which switches the stage to CORE.
     */
    public boolean incrementFrame() {
        switch (stage) {
            case LERP_IN:
                frame += speed;
                if(frame >= 0)
                    stage = Stage.CORE;
                return true;

            case CORE:
                frame += speed;
                // The comparison is strict: with length 20 and speed 1, frame 20 still plays, and
                // frame 21 wraps or ends the core stage.
                if(frame > getAnimationLength()) {
                    if(isLoop()) {
                        // Restarts at 1 rather than at 0.
                        frame = 1;
                    } else {
                        stage = Stage.LERP_OUT;
                        // Recursing means this same call already takes the first lerp-out step;
                        // with out 3 and speed 1 it returns true and leaves 2.
                        return incrementFrame();
                    }
                }
                return true;

            case LERP_OUT:
                // out is decremented in place, so getLerpOutFrame reports how much lerp-out
                // remains; a state built with out 0 ends on its first lerp-out step.
                return (out -= speed) > 0;
        }
        return false;
    }

    public String getState() {
        return state;
    }

    public Stage getStage() {
        return stage;
    }

    public float getFrame() {
        return frame;
    }

    public float getLerpInFrame() {
        return in;
    }

    public float getLerpOutFrame() {
        return out;
    }

    public double getSpeed() {
        return speed;
    }

    public int getAnimationLength() {
        return animation.getLength();
    }

    public boolean isLoop() {
        if(forceLoop != null)
            return forceLoop;
        return animation.isLoop();
    }

    public boolean isOverride() {
        if(forceOverride != null)
            return forceOverride;
        return animation.isOverride();
    }

    public AnimationTimeline getTimeline(String bone) {
        return animation.getTimeline(bone);
    }

    public BlueprintAnimation getAnimation() {
        return animation;
    }

    @Override
    public String getQueryID() {
        return "state";
    }

    @Override
    public double getValue(int index, String[] path) {
        if(path.length <= index)
            return 0;
        // Segments are matched without regard to case; unknown names give 0, and booleans map to 1
        // or 0.
        switch (path[index].toLowerCase()) {
            case "frame":
                return frame;
            case "length":
                return getAnimationLength();
            case "loop":
                return isLoop() ? 1 : 0;
            case "override":
                return isOverride() ? 1 : 0;
            case "speed":
                return speed;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        // The frame is shown as in:frame:out, i.e. lerp-in length, current frame and remaining
        // lerp-out.
        return String.format(
                "[ID: %s, Stage: %s, Speed: %s, Frame: %s:%s:%s, Loop: %s, Override: %s]",
                state, stage, speed, in, frame, out, isLoop(), isOverride()
        );
    }
}
