/*
 * Unit quaternion for combining and blending armor stand poses. A pose (x, y, z) in radians is the
 * rotation that turns by pitch x, then yaw y, then roll z, with the axes and signs of Offset, so a
 * pose turned into a quaternion and back gives the same rotation.
 */
package com.peldalio.modelengine.api.util.math;

import org.bukkit.util.EulerAngle;

public class Quaternion {

    private final double w;
    private final double x;
    private final double y;
    private final double z;

    public Quaternion(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Quaternion toQuaternion(EulerAngle pose) {
        // Pitch about +X, yaw and roll about -Y and -Z (see Offset), applied in that order.
        Quaternion pitch = new Quaternion(Math.cos(pose.getX() / 2), Math.sin(pose.getX() / 2), 0, 0);
        Quaternion yaw = new Quaternion(Math.cos(pose.getY() / 2), 0, -Math.sin(pose.getY() / 2), 0);
        Quaternion roll = new Quaternion(Math.cos(pose.getZ() / 2), 0, 0, -Math.sin(pose.getZ() / 2));
        return roll.multiply(yaw).multiply(pitch);
    }

    public static EulerAngle toEuler(Quaternion q) {
        double r20 = 2 * (q.x * q.z - q.w * q.y);
        double pitch, yaw, roll;
        if (Math.abs(r20) >= 0.9999999) {
            // Yaw at +-90 degrees: pitch and roll turn about the same axis, so all of it goes to
            // roll.
            yaw = -Math.copySign(Math.PI / 2, r20);
            pitch = 0;
            roll = Math.atan2(-2 * (q.x * q.y - q.w * q.z), 1 - 2 * (q.x * q.x + q.z * q.z));
        } else {
            yaw = Math.asin(-r20);
            pitch = Math.atan2(2 * (q.y * q.z + q.w * q.x), 1 - 2 * (q.x * q.x + q.y * q.y));
            roll = Math.atan2(2 * (q.x * q.y + q.w * q.z), 1 - 2 * (q.y * q.y + q.z * q.z));
        }
        return new EulerAngle(pitch, -yaw, -roll);
    }

    /**
     * The pose that turns by first and then by then.
     */
    public static EulerAngle combine(EulerAngle first, EulerAngle then) {
        return toEuler(toQuaternion(then).multiply(toQuaternion(first)));
    }

    /**
     * Spherical blend along the shorter arc: ratio 0 gives from, 1 gives to.
     */
    public static EulerAngle slerp(EulerAngle from, EulerAngle to, double ratio) {
        return toEuler(slerp(toQuaternion(from), toQuaternion(to), ratio));
    }

    /**
     * A cheaper blend for small per-tick steps: the normalized straight blend of the two
     * quaternions, along the shorter arc.
     */
    public static EulerAngle slerpF(EulerAngle from, EulerAngle to, double ratio) {
        Quaternion a = toQuaternion(from);
        Quaternion b = shorter(a, toQuaternion(to));
        return toEuler(a.blend(1 - ratio, b, ratio).normalize());
    }

    /**
     * Catmull-Rom spline of rotations between p1 (ratio 0) and p2 (ratio 1), shaped by p0 and p3,
     * built from spherical blends.
     */
    public static EulerAngle splineLerp(EulerAngle p0, EulerAngle p1, EulerAngle p2, EulerAngle p3, double ratio) {
        Quaternion q0 = toQuaternion(p0), q1 = toQuaternion(p1), q2 = toQuaternion(p2), q3 = toQuaternion(p3);
        Quaternion a1 = slerp(q0, q1, ratio + 1);
        Quaternion a2 = slerp(q1, q2, ratio);
        Quaternion a3 = slerp(q2, q3, ratio - 1);
        Quaternion b1 = slerp(a1, a2, (ratio + 1) / 2);
        Quaternion b2 = slerp(a2, a3, ratio / 2);
        return toEuler(slerp(b1, b2, ratio));
    }

    private static Quaternion slerp(Quaternion a, Quaternion b, double ratio) {
        b = shorter(a, b);
        double angle = Math.acos(Math.min(1, a.dot(b)));
        double sin = Math.sin(angle);
        if (sin < 1e-6)
            return a.blend(1 - ratio, b, ratio).normalize();
        return a.blend(Math.sin((1 - ratio) * angle) / sin, b, Math.sin(ratio * angle) / sin);
    }

    // q and -q are the same rotation; the one nearer a gives the shorter arc.
    private static Quaternion shorter(Quaternion a, Quaternion b) {
        if (a.dot(b) < 0)
            return new Quaternion(-b.w, -b.x, -b.y, -b.z);
        return b;
    }

    /**
     * This rotation after other: (this * other) turns a vector by other first.
     */
    public Quaternion multiply(Quaternion o) {
        return new Quaternion(
                w * o.w - x * o.x - y * o.y - z * o.z,
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w);
    }

    private double dot(Quaternion o) {
        return w * o.w + x * o.x + y * o.y + z * o.z;
    }

    private Quaternion blend(double a, Quaternion o, double b) {
        return new Quaternion(w * a + o.w * b, x * a + o.x * b, y * a + o.y * b, z * a + o.z * b);
    }

    private Quaternion normalize() {
        double length = Math.sqrt(w * w + x * x + y * y + z * z);
        return new Quaternion(w / length, x / length, y / length, z / length);
    }
}
