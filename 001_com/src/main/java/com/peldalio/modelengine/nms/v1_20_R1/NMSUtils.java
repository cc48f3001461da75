/*
 * Converts between Bukkit EulerAngle and NMS Vector3f, and edits single bits of byte flag fields;
 * toNMS turns radians into degrees and maps a null angle to a zero vector.
 */
package com.peldalio.modelengine.nms.v1_20_R1;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {

    /**
     * Example: an x of π radians becomes 180.0f.
     */
    public static Vector3f toNMS(EulerAngle angle) {
        if (angle == null)
            return new Vector3f(0, 0, 0);

        return new Vector3f(
                (float) Math.toDegrees(angle.getX()),
                (float) Math.toDegrees(angle.getY()),
                (float) Math.toDegrees(angle.getZ())
        );
    }

    public static EulerAngle fromNMS(Vector3f vector3f) {
        return TMath.makeAngle(vector3f.b(), vector3f.c(), vector3f.d());
    }

    public static void setBit(DataWatcher.Item<Byte> item, int bit, boolean flag) {
        item.a(setBit(item.b(), bit, flag));
    }

    /**
     * Example: data 5, bit 1, flag true gives mask 2 and result 7; clearing bit 2 of 5 gives 1.
     */
    public static byte setBit(byte data, int bit, boolean flag) {
        byte mask = (byte)(1 << bit);
        return flag ? (byte)(data | mask) : (byte)(data & ~mask);
    }

    public static boolean getBit(byte data, int bit) {
        return (data & 1 << bit) != 0;
    }
}
