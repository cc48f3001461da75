// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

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
