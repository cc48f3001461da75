/*
 * Converts Bukkit EulerAngle values to degree-based Vector3f values and back, and sets or tests
 * single bits of a byte, either a raw byte or one held in a DataWatcher item; all methods are
 * static and share no state.
 */
package com.peldalio.modelengine.nms.v1_19_R2;

import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcher;

import org.bukkit.util.EulerAngle;

public class NMSUtils {

    public static Vector3f toNMS(EulerAngle angle) {
        // A null angle yields a zero vector rather than an exception.
        if (angle == null)
            return new Vector3f(0, 0, 0);

        // EulerAngle components are radians, so each is converted to degrees.
        return new Vector3f(
                (float) Math.toDegrees(angle.getX()),
                (float) Math.toDegrees(angle.getY()),
                (float) Math.toDegrees(angle.getZ())
        );
    }

    public static EulerAngle fromNMS(Vector3f vector3f) {
        return TMath.makeAngle(vector3f.b(), vector3f.c(), vector3f.d());
    }

    /**
     * Delegates to the byte overload to change one bit of the item's value.
     */
    public static void setBit(DataWatcher.Item<Byte> item, int bitIndex, boolean state) {
        item.a(setBit(item.b(), bitIndex, state));
    }

    public static byte setBit(byte original, int bitIndex, boolean state) {
        // The mask is built as a byte, so only indexes 0 to 7 change a bit; e.g. 0b0101 at index 1
        // with state true gives 0b0111.
        int mask = (byte) (1 << bitIndex);
        return (byte) (state ? original | mask : original & ~mask);
    }

    public static boolean getBit(byte original, int bitIndex) {
        return (original & 1 << bitIndex) != 0;
    }
}
