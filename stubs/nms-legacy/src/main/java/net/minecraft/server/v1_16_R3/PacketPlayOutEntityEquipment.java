// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntityEquipment extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;

	public PacketPlayOutEntityEquipment(int id, List<Pair<EnumItemSlot, ItemStack>> items) {
		a = id;
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
