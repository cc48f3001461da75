/*
 * Keyframe track addressed by a double value, holding position and rotation keyframes plus a
 * cached set of each, with a setter and getter per set and methods returning neighbouring frame
 * values as doubles.
 */
package com.peldalio.modelengine.api.generator.blueprint;

import com.peldalio.modelengine.api.animation.keyframes.AbstractKeyframe;

public interface Timeline {

    void setPosition(double delta, AbstractKeyframe<?> kf);
    void setRotation(double delta, AbstractKeyframe<?> kf);
    void setCachePosition(double delta, AbstractKeyframe<?> kf);
    void setCacheRotation(double delta, AbstractKeyframe<?> kf);

    AbstractKeyframe<?> getPosition(double delta);
    AbstractKeyframe<?> getCachedPosition(double delta);
    double getNextPositionFrame(double delta);
    double getPrevPositionFrame(double delta);
    double getNextCachedPositionFrame(double delta);
    double getPrevCachedPositionFrame(double delta);

    AbstractKeyframe<?> getRotation(double delta);
    AbstractKeyframe<?> getCachedRotation(double delta);
    double getNextRotationFrame(double delta);
    double getPrevRotationFrame(double delta);
    double getNextCachedRotationFrame(double delta);
    double getPrevCachedRotationFrame(double delta);
}
