/*
 * Converts Bukkit Euler angles in radians to NMS rotation vectors in degrees, builds angles from
 * such vectors, and sets or reads single bits of a byte.
 */
package com.peldalio.modelengine.nms.v1_18_R2;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {

    public static Vector3f toNMS(EulerAngle angle) {
        // A null angle yields a zero rotation instead of failing.
        if (angle == null)
            return new Vector3f(0f, 0f, 0f);
        return new Vector3f((float) Math.toDegrees(angle.getX()), (float) Math.toDegrees(angle.getY()), (float) Math.toDegrees(angle.getZ()));
    }

    public static EulerAngle fromNMS(Vector3f vector3f) {
        return TMath.makeAngle(vector3f.b(), vector3f.c(), vector3f.d());
    }

    public static void setBit(DataWatcher.Item<Byte> item, int index, boolean value) {
        item.a(setBit(item.b(), index, value));
    }

    public static byte setBit(byte b, int index, boolean value) {
        // Index 2 gives mask 4: setting it on 0b0001 yields 0b0101, and clearing it on 0b0111
        // yields 0b0011.
        byte mask = (byte) (1 << index);
        return (byte) (value ? b | mask : b & ~mask);
    }

    public static boolean getBit(byte b, int index) {
        return (b & 1 << index) != 0;
    }
}
