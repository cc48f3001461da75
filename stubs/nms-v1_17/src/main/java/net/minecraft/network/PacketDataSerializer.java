// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.PacketDataSerializer): reads protocol values from a buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class PacketDataSerializer {

    private final ByteBuf a;

    public PacketDataSerializer(ByteBuf buf) {
        this.a = buf;
    }

    /** Reads a var-int array: its length, then its values. */
    public int[] c() {
        int[] values = new int[j()];
        for (int i = 0; i < values.length; i++)
            values[i] = j();
        return values;
    }

    /** Reads a var-int: seven bits a byte, low bits first, the high bit set on all bytes but the last. */
    public int j() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = a.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35)
                throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
}
