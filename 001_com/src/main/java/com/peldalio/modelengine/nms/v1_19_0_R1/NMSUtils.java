/*
 * Converts Bukkit Euler angles to NMS Vector3f values in degrees, builds Euler angles back through
 * TMath.makeAngle, and sets or reads single bits of a byte, including one held in a DataWatcher
 * item.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {
    public static Vector3f toNMS(EulerAngle angle) {
        // A null angle maps to the zero vector instead of failing.
        if (angle == null)
            return new Vector3f(0, 0, 0);
        // Bukkit angles are in radians, so each axis becomes degrees, e.g. PI/2 becomes 90.
        return new Vector3f((float) Math.toDegrees(angle.getX()), (float) Math.toDegrees(angle.getY()), (float) Math.toDegrees(angle.getZ()));
    }

    public static EulerAngle fromNMS(Vector3f vector) {
        return TMath.makeAngle(vector.b(), vector.c(), vector.d());
    }

    public static void setBit(DataWatcher.Item<Byte> item, int i, boolean flag) {
        item.a(setBit(item.b(), i, flag));
    }

    public static byte setBit(byte target, int i, boolean flag) {
        // For i = 3 the mask is 8, so setting 0x07 gives 0x0F and clearing 0x0F gives 0x07.
        byte bit = (byte) (1 << i);
        if (flag) {
            target = (byte) (target | bit);
        } else {
            target = (byte) (target & (~bit));
        }
        return target;
    }

    public static boolean getBit(byte target, int i) {
        return (target & (1 << i)) != 0;
    }
}
