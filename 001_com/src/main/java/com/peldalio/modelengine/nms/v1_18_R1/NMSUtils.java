/*
 * Converts Bukkit EulerAngle radians into an NMS Vector3f in degrees, and back through
 * TMath.makeAngle. It also sets or tests single bits of a byte, either directly or inside a
 * DataWatcher item, which is read with b() and written back with a().
 */
package com.peldalio.modelengine.nms.v1_18_R1;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {

    public static Vector3f toNMS(EulerAngle angle) {
        // A null angle gives a zero rotation instead of throwing.
        if (angle == null)
            return new Vector3f(0, 0, 0);

        return new Vector3f((float) Math.toDegrees(angle.getX()),
                (float) Math.toDegrees(angle.getY()),
                (float) Math.toDegrees(angle.getZ()));
    }

    public static EulerAngle fromNMS(Vector3f vector) {
        return TMath.makeAngle(vector.b(), vector.c(), vector.d());
    }

    public static void setBit(DataWatcher.Item<Byte> item, int bit, boolean flag) {
        item.a(setBit(item.b(), bit, flag));
    }

    public static byte setBit(byte data, int bit, boolean flag) {
        // For bit 8 or higher the byte cast makes the mask 0, so data comes back unchanged.
        // Example: 5, bit 1, true gives 7.
        byte mask = (byte) (1 << bit);
        return (byte) (flag ? (data | mask) : (data & ~mask));
    }

    public static boolean getBit(byte data, int bit) {
        // Example: data 6 with bit 1 gives true, and with bit 0 gives false.
        return (data & (1 << bit)) != 0;
    }
}
