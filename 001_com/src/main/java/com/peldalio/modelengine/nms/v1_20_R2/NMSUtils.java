/*
 * Converts between Bukkit Euler angles in radians and NMS degree vectors, and reads or writes
 * single bits in byte flag values.
 */
package com.peldalio.modelengine.nms.v1_20_R2;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {
    /**
     * A null angle yields a zero vector; otherwise each axis is converted from radians to degrees,
     * so an X of π/2 becomes 90.0f.
     */
    public static Vector3f toNMS(EulerAngle angle) {
        if (angle == null)
            return new Vector3f(0, 0, 0);
        return new Vector3f((float) Math.toDegrees(angle.getX()),
                (float) Math.toDegrees(angle.getY()),
                (float) Math.toDegrees(angle.getZ()));
    }

    public static EulerAngle fromNMS(Vector3f vector) {
        return TMath.makeAngle(vector.b(), vector.c(), vector.d());
    }

    public static void setBit(DataWatcher.Item<Byte> item, int position, boolean value) {
        item.a(setBit(item.b(), position, value));
    }
    
    /**
     * For flags 0b0101 and position 1, true gives 0b0111, while false at position 0 gives 0b0100;
     * positions 8 to 31 give a zero mask, so flags come back unchanged.
     */
    public static byte setBit(byte flags, int position, boolean value) {
        byte set = (byte) (1 << position);
        return value ? (byte) (flags | set) : (byte) (flags & ~set);
    }
    
    public static boolean getBit(byte flags, int position) {
        return (flags & (1 << position)) != 0;
    }
}
