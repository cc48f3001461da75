// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.UUID;
import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutSpawnEntity extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;
	private final UUID b;

	public PacketPlayOutSpawnEntity(Entity entity) {
		a = entity.getId();
		b = entity.getUniqueID();
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
