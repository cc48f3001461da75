// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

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
