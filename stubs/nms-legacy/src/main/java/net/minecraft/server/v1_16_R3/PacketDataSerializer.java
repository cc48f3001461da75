// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketDataSerializer): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import io.netty.buffer.ByteBuf;

public class PacketDataSerializer {
	private final ByteBuf buffer;

	public PacketDataSerializer(ByteBuf buffer) {
		this.buffer = buffer;
	}

	/** Reads an int. */
	public int i() {
		return buffer.readInt();
	}

	/** Reads an int array with its length first. */
	public int[] b() {
		int[] values = new int[i()];
		for (int n = 0; n < values.length; n++)
			values[n] = i();
		return values;
	}
}
