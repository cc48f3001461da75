// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntityMetadata extends StandInPacket implements Packet<PacketListenerPlayOut> {
	private final int a;

	/** Carries all values, or only the changed ones, which then count as sent. */
	public PacketPlayOutEntityMetadata(int id, DataWatcher watcher, boolean all) {
		a = id;
		if (!all)
			watcher.clean();
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}
}
