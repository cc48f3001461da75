// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutUpdateAttributes): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.Collection;
import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutUpdateAttributes extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;

	public PacketPlayOutUpdateAttributes(int id, Collection<AttributeModifiable> attributes) {
		a = id;
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
