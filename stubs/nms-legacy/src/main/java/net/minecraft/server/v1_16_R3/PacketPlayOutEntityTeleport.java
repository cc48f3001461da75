// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntityTeleport extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;

	public PacketPlayOutEntityTeleport(Entity entity) {
		a = entity.getId();
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
