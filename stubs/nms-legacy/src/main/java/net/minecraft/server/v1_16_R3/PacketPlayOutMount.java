// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutMount): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.io.IOException;
import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutMount extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private int a;
	private int[] b = new int[0];

	public PacketPlayOutMount() {
	}

	public PacketPlayOutMount(Entity vehicle) {
		a = vehicle.getId();
		b = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
	}

	/** Reads the vehicle id and its passenger ids. */
	public void a(PacketDataSerializer serializer) throws IOException {
		a = serializer.i();
		b = serializer.b();
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
