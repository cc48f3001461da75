// Stand-in base for the server's packet classes (net.minecraft...Packet* of every version): a packet prints itself
// as "<PacketSimpleClassName> id=<entity id>[,<entity id>...]", the line the server stand-in prints when it is sent.
package org.bukkit.craftbukkit;

import java.util.Arrays;
import java.util.stream.Collectors;

public abstract class StandInPacket {
	/** The ids of the entities the packet is about. */
	protected abstract int[] entityIds();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " id=" + Arrays.stream(entityIds()).mapToObj(String::valueOf).collect(Collectors.joining(","));
	}
}
