// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayInBlockDig): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class PacketPlayInBlockDig {
	private final PacketPlayInBlockDig.EnumPlayerDigType c;

	public PacketPlayInBlockDig(PacketPlayInBlockDig.EnumPlayerDigType type) {
		c = type;
	}

	public PacketPlayInBlockDig.EnumPlayerDigType d() {
		return c;
	}

	public enum EnumPlayerDigType {
		DROP_ALL_ITEMS, DROP_ITEM
	}
}
