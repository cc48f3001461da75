/*
 * Converts Bukkit Euler angles to and from the server's Vector3f and reads or sets single bits of
 * a byte, also inside a data watcher item.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {

    /**
     * Radians become degrees; a null angle yields a zero vector.
     */
    public static Vector3f toNMS(EulerAngle angle) {
        if (angle == null)
            return new Vector3f(0, 0, 0);

        return new Vector3f((float) Math.toDegrees(angle.getX()),
                (float) Math.toDegrees(angle.getY()), (float) Math.toDegrees(angle.getZ()));
    }
    public static EulerAngle fromNMS(Vector3f vector3f) {
        return TMath.makeAngle(vector3f.b(), vector3f.c(), vector3f.d());
    }

    public static void setBit(DataWatcher.Item<Byte> dataWatcher, int bitOffset, boolean flag) {
        dataWatcher.a(setBit(dataWatcher.b(), bitOffset, flag));
    }

    public static byte setBit(byte data, int offset, boolean flag) {
        // Clearing first lets a false flag turn the bit off; e.g. 0b0101, offset 1, true gives
        // 0b0111.
        data = (byte) (data & ~(1 << offset));
        if (flag) {
            data = (byte) (data | (1 << offset));
        }

        return data;
    }

    public static boolean getBit(byte data, int offset) {
        return (data & (1 << offset)) != 0;
    }
}
