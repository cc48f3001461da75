/*
 * Static helpers that convert rotations between Bukkit EulerAngle and NMS Vector3f, and that read
 * or write single bits in byte flags.
 */
package com.peldalio.modelengine.nms.v1_16_R3;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.Vector3f;

import org.bukkit.util.EulerAngle;

public class NMSUtils {

    public static Vector3f toNMS(EulerAngle rot) {
        // A null angle maps to a zero rotation instead of failing.
        if (rot == null)
            return new Vector3f(0.0f, 0.0f, 0.0f);
        // EulerAngle components are radians, and they are converted to degrees here.
        return new Vector3f((float) Math.toDegrees(rot.getX()), (float) Math.toDegrees(rot.getY()),
                (float) Math.toDegrees(rot.getZ()));
    }

    public static EulerAngle fromNMS(Vector3f rot) {
        return TMath.makeAngle(rot.getX(), rot.getY(), rot.getZ());
    }

    public static void setBit(DataWatcher.Item<Byte> dataItem, int bitOffset, boolean flag) {
        dataItem.a(setBit(dataItem.b(), bitOffset, flag));
    }

    public static byte setBit(byte dataItem, int bitOffset, boolean flag) {
        // For example, bitOffset 3 gives mask 0b1000, so flag true turns 0b0001 into 0b1001 and
        // flag false turns 0b1001 into 0b0001.
        byte mask = (byte) (1 << bitOffset);
        return (byte) (flag ? (dataItem | mask) : (dataItem & ~mask));
    }

    public static boolean getBit(byte dataItem, int bitOffset) {
        return (dataItem & (1 << bitOffset)) != 0;
    }
}
