/*
 * The rotation of a Java model element: one axis, an angle that Minecraft accepts (-45 to 45 in
 * 22.5 steps) and the origin it turns around.
 */
package com.peldalio.modelengine.generator.component.resourcepack.element;

import com.peldalio.modelengine.api.error.ErrorInvalidAngle;

public class Rotation {

    private float angle = 0;
    private String axis = "y";
    private final float[] origin = {8, 8, 8};

    /**
     * An angle outside -45 to 45, or off the 22.5 step, is reported and set to 0.
     */
    public void setAngle(float angle, String cubeId, String boneId) {
        if (Math.abs(angle) > 45 || angle % 22.5f != 0) {
            new ErrorInvalidAngle(cubeId, boneId, angle).throwError();
            angle = 0;
        }
        this.angle = angle;
    }

    public void setAxis(String axis) {
        this.axis = axis;
    }

    public String getAxis() {
        return axis;
    }

    public void setOrigin(float x, float y, float z) {
        origin[0] = x;
        origin[1] = y;
        origin[2] = z;
    }

    public float[] getOrigin() {
        return origin;
    }
}
