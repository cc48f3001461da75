/*
 * Vector helpers for placing parts. Space is the world's: X east, Y up, Z south, so a model faces
 * +Z before its yaw is applied. The three rotations follow the armor stand's pose: pitch turns
 * about X (positive tips the front down), yaw about Y the way an entity's yaw does (90 degrees turns
 * the front from +Z to -X) and roll about Z. A pose turns a vector by pitch first, then yaw, then
 * roll. The rotating helpers change the vector they are given and return it.
 */
package com.peldalio.modelengine.api.util.math;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class Offset {

    /**
     * A new vector from start toward end: ratio 0 gives start, 1 gives end, and values outside
     * that range extrapolate.
     */
    public static Vector lerp(Vector start, Vector end, double ratio) {
        return new Vector(
                start.getX() + (end.getX() - start.getX()) * ratio,
                start.getY() + (end.getY() - start.getY()) * ratio,
                start.getZ() + (end.getZ() - start.getZ()) * ratio);
    }

    /**
     * Catmull-Rom spline between p1 (ratio 0) and p2 (ratio 1), shaped by the outer points p0 and
     * p3.
     */
    public static Vector lerp(Vector p0, Vector p1, Vector p2, Vector p3, double ratio) {
        double t2 = ratio * ratio;
        double t3 = t2 * ratio;
        return new Vector(
                spline(p0.getX(), p1.getX(), p2.getX(), p3.getX(), ratio, t2, t3),
                spline(p0.getY(), p1.getY(), p2.getY(), p3.getY(), ratio, t2, t3),
                spline(p0.getZ(), p1.getZ(), p2.getZ(), p3.getZ(), ratio, t2, t3));
    }

    /**
     * Turns offset by the pose rotation: pitch, then yaw, then roll.
     */
    public static Vector getRelativeLocation(EulerAngle rotation, Vector offset) {
        rotatePitch(offset, rotation.getX());
        rotateYaw(offset, rotation.getY());
        return rotateRoll(offset, rotation.getZ());
    }

    public static Vector getRelativeLocation(EulerAngle rotation, double x, double y, double z) {
        return getRelativeLocation(rotation, new Vector(x, y, z));
    }

    /**
     * The origin moved by the turned offset.
     */
    public static Vector getRelativeLocation(Vector origin, EulerAngle rotation, Vector offset) {
        return origin.add(getRelativeLocation(rotation, offset));
    }

    public static Vector rotatePitch(Vector vector, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double y = vector.getY() * cos - vector.getZ() * sin;
        double z = vector.getY() * sin + vector.getZ() * cos;
        return vector.setY(y).setZ(z);
    }

    public static Vector rotateYaw(Vector vector, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = vector.getX() * cos - vector.getZ() * sin;
        double z = vector.getX() * sin + vector.getZ() * cos;
        return vector.setX(x).setZ(z);
    }

    public static Vector rotateRoll(Vector vector, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = vector.getX() * cos + vector.getY() * sin;
        double y = -vector.getX() * sin + vector.getY() * cos;
        return vector.setX(x).setY(y);
    }

    private static double spline(double p0, double p1, double p2, double p3, double t, double t2, double t3) {
        return 0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (3 * p1 - p0 - 3 * p2 + p3) * t3);
    }
}
