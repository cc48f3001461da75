/*
 * Converts Bukkit Euler angles into vectors in degrees, builds angles back from vector components,
 * and sets or reads single bits in a byte.
 */
package com.peldalio.modelengine.nms.v1_19_R3;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {
    public static Vector3f toNMS(EulerAngle angle) {
        // A null angle gives a zero vector instead of failing.
        if (angle == null)
            return new Vector3f(0f, 0f, 0f);
        return new Vector3f((float) Math.toDegrees(angle.getX()), (float) Math.toDegrees(angle.getY()), (float) Math.toDegrees(angle.getZ()));
    }

    public static EulerAngle fromNMS(Vector3f vector3f) {

        return TMath.makeAngle(vector3f.b(), vector3f.c(), vector3f.d());
    }

    public static void setBit(DataWatcher.Item<Byte> bb, int index, boolean val) {
        // Passes bb.b() through the byte overload and hands the result to bb.a.
        bb.a(setBit(bb.b(), index, val));
    }

    public static byte setBit(byte b, int index, boolean val) {
        byte k = (byte) (1 << index);
        // Index 2 gives mask 4, so setting ORs in 4 and clearing ANDs with 0xFB.
        return val ? (byte) (b | k) : (byte) (b & (~k & 0x00FF));
    }

    public static boolean getBit(byte b, int index) {
        return (b & (1 << index)) != 0;

    }
}
