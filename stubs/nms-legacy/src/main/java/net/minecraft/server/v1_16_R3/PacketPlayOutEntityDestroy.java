// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntityDestroy extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int[] a;

	public PacketPlayOutEntityDestroy(int... ids) {
		a = ids;
	}

	@Override
	protected int[] entityIds() {
		return a;
	}
}
