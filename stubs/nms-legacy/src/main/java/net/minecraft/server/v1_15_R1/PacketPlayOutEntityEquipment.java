// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntityEquipment extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;

	public PacketPlayOutEntityEquipment(int id, EnumItemSlot slot, ItemStack item) {
		a = id;
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
