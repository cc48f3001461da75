// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.PacketPlayOutEntityHeadRotation): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntityHeadRotation extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;

	public PacketPlayOutEntityHeadRotation(Entity entity, byte yaw) {
		a = entity.getId();
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
