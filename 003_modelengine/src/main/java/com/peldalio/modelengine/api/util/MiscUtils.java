/*
 * Formats an EulerAngle's radians as degrees in brackets, e.g. (π/2, 0, 0) gives [90.0, 0.0, 0.0].
 */
package com.peldalio.modelengine.api.util;

import org.bukkit.util.EulerAngle;

public class MiscUtils {

    public static String toString(EulerAngle pose) {
        return String.format("[%s, %s, %s]", Math.toDegrees(pose.getX()), Math.toDegrees(pose.getY()), Math.toDegrees(pose.getZ()));
    }
}
