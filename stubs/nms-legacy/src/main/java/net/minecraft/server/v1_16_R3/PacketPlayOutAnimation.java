// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutAnimation): an entity's animation, such as a
// swing of the main (0) or off hand (3).
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutAnimation extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;
	private final int b;

	public PacketPlayOutAnimation(Entity entity, int animation) {
		a = entity.getId();
		b = animation;
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
